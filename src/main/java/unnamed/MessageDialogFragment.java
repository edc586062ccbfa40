/*
 * Shows a titled message in a non-cancellable AlertDialog built from fragment arguments.
 * newInstance stores the title and message in the arguments bundle, so onCreateDialog can rebuild
 * the dialog after the fragment is recreated. OK reports the message to the hosting activity when
 * it implements Listener.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A message dialog with a title and an OK button. OK hands the message back to the activity
 * when it implements {@link Listener}. Only OK closes it.
 */
public class MessageDialogFragment extends DialogFragment {

    public interface Listener {
        void onDialogResult(String message);
    }

    public static MessageDialogFragment newInstance(String title, String message) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);
        // Back and touches outside the dialog do not dismiss it.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String message = getArguments().getString("message");
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The host is looked up on each click, so a recreated activity still gets
                        // the result; a host without Listener gets nothing and the dialog closes.
                        if (getActivity() instanceof Listener) {
                            ((Listener) getActivity()).onDialogResult(message);
                        }
                    }
                })
                .create();
    }
}
