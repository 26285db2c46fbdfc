package dialog;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.lorsanor.loancalculator.R;

/**
 * The app's information dialog. start builds it for the activity; resume shows it again when it
 * was open, so it comes back after the activity returns to the foreground.
 */
public class InfoDialog {
    private final Activity activity;
    private final String title;
    private AlertDialog dialog;
    private boolean open;

    public InfoDialog(Activity activity, String title) {
        this.activity = activity;
        this.title = title;
    }

    public void start() {
        // The dialog is built once and reused on later calls.
        if (dialog == null) {
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(R.string.info_text)
                    .setPositiveButton(android.R.string.ok, (d, which) -> open = false)
                    .create();
        }
    }

    public void show() {
        start();
        open = true;
        dialog.show();
    }

    public void resume() {
        // Before show, open is false, so the null dialog is never touched.
        if (open && !dialog.isShowing()) {
            dialog.show();
        }
    }
}
