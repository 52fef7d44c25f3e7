// Stand-in for the UI library's TipsMessenger: a modal progress dialog, and toasts for messages.
package ui.common.tips;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

public class TipsMessenger {
  private final Context context;
  private ProgressDialog loading;

  public TipsMessenger(Context context) {
    this.context = context;
  }

  public void showLoading(String text) {
    dismissLoading();
    loading = new ProgressDialog(context);
    loading.setMessage(text);
    loading.setCancelable(false);
    loading.show();
  }

  public void dismissLoading() {
    if (loading != null) {
      loading.dismiss();
      loading = null;
    }
  }

  public void showMessage(String text) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
  }

  public void showWarning(String text) {
    showMessage(text);
  }

  public void showDone(String text) {
    showMessage(text);
  }
}
