/*
 * Shows a title-only AlertDialog inside a DialogFragment. newInstance puts the title in the
 * arguments bundle and onCreateDialog reads it back, so the title survives when the system
 * recreates the fragment. OK has no listener, so tapping it just dismisses the dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A dialog that shows a title with an OK button that closes it.
 */
public class TitleDialogFragment extends DialogFragment {

    /**
     * Use this rather than the constructor: a fragment made another way has no arguments, and
     * onCreateDialog would fail reading the title.
     */
    public static TitleDialogFragment newInstance(String title) {
        TitleDialogFragment fragment = new TitleDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
