/*
 * A confirmation dialog fragment whose OK and Cancel buttons both report back as a fragment result
 * on the parent fragment manager.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * OK / Cancel question: sets the fragment result under the request key with the pressed button
 * (DialogInterface.BUTTON_POSITIVE = -1 for OK) at "result_tag".
 */
public class ConfirmDialogFragment extends DialogFragment {

    public static ConfirmDialogFragment newInstance(String title, String message, String requestKey) {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        // The caller must listen on this same key with the parent fragment manager to receive the
        // answer.
        args.putString("requestKey", requestKey);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Shared by both buttons: which is BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2), so the
     * listener tells them apart by value. Dismissing the dialog without pressing a button sets no
     * result.
     */
    private void onButton(DialogInterface dialog, int which) {
        Bundle result = new Bundle();
        result.putInt("result_tag", which);
        // The parent fragment manager is the one the dialog was shown with, so that is where the
        // listener must be registered.
        getParentFragmentManager().setFragmentResult(requireArguments().getString("requestKey"), result);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getString("title"))
                .setMessage(requireArguments().getString("message"))
                .setPositiveButton(android.R.string.ok, this::onButton)
                .setNegativeButton(android.R.string.cancel, this::onButton)
                .create();
    }
}
