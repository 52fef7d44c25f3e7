// Stand-in for the editor library's SyntaxHighlighter: colours C/C++ keywords, comments and
// string literals of an EditText with spans, again after every edit.
package code.editor.view;

import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyntaxHighlighter {
  private static final Pattern TOKENS = Pattern.compile(
      "(//[^\\n]*|/\\*[\\s\\S]*?(\\*/|$))"                    // comment
      + "|(\"(\\\\.|[^\"\\\\\\n])*\"?|'(\\\\.|[^'\\\\\\n])*'?)" // string or char literal
      + "|\\b(auto|bool|break|case|char|class|const|continue|default|delete|do|double|else|enum"
      + "|extern|false|float|for|if|include|inline|int|long|namespace|new|nullptr|private"
      + "|protected|public|return|short|signed|sizeof|static|struct|switch|template|this|true"
      + "|typedef|unsigned|using|void|while)\\b");              // keyword
  private static final int COMMENT_COLOR = 0xFF808080;
  private static final int STRING_COLOR = 0xFF2E7D32;
  private static final int KEYWORD_COLOR = 0xFF1565C0;

  private final EditText editText;

  public SyntaxHighlighter(EditText editText) {
    this.editText = editText;
    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        highlight(s);
      }
    });
  }

  public void setText(String code) {
    editText.setText(code);
  }

  private static void highlight(Editable text) {
    for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
      text.removeSpan(span);
    }
    Matcher m = TOKENS.matcher(text);
    while (m.find()) {
      int color = m.group(1) != null ? COMMENT_COLOR : m.group(3) != null ? STRING_COLOR : KEYWORD_COLOR;
      text.setSpan(new ForegroundColorSpan(color), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
  }
}
