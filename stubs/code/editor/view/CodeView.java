// Stand-in for the editor library's CodeView: a frame holding the multi-line code field.
package code.editor.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;

public class CodeView extends FrameLayout {
  private final EditText codeText;

  public CodeView(Context context) {
    super(context);
    codeText = new EditText(context);
    codeText.setTypeface(Typeface.MONOSPACE);
    codeText.setGravity(Gravity.TOP | Gravity.START);
    codeText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    addView(codeText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  public EditText getCodeText() {
    return codeText;
  }
}
