/*
 * Shows a single-button alert dialog titled "Notification". The message goes through fragment
 * arguments in newInstance, so it survives recreation of the fragment.
 */
package org.ralnevan.mpr.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class PushDialogFragment extends DialogFragment {

    public static PushDialogFragment newInstance(String alert) {
        PushDialogFragment frag = new PushDialogFragment();
        Bundle args = new Bundle();
        args.putString("alert", alert);
        frag.setArguments(args);
        return frag;
    }

    public PushDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String alert = getArguments().getString("alert");
        return new AlertDialog.Builder(getActivity())
                .setTitle("Notification")
                .setNeutralButton(android.R.string.ok, null)
                .setMessage(alert)
                .create();
    }
}
