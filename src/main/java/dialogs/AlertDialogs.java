/*
 * A dialog fragment that shows a message with an optional title and a single OK button; the texts
 * travel in its arguments.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Message (and optional title) with an OK button.
 */
public class AlertDialogs extends DialogFragment {

    /**
     * Gives the same result as create(message): a dialog whose title is null.
     */
    public static AlertDialogs newInstance(String message) {
        return create(null, message);
    }

    public static AlertDialogs create(String message) {
        return create(null, message);
    }

    public static AlertDialogs create(String title, String message) {
        AlertDialogs dialog = new AlertDialogs();
        Bundle args = new Bundle();
        // The texts are kept in arguments rather than fields, so they are restored when the
        // fragment is recreated.
        args.putString("title", title);
        args.putString("message", message);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null listener on OK means the button only dismisses the dialog.
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getString("title"))
                .setMessage(requireArguments().getString("message"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
