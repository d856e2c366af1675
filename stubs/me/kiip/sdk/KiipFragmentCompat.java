// Stand-in for the Kiip rewards SDK (not served here): the fragment that shows a poptart, here as
// a plain dialog whose dismissal reaches the listener set with setOnDismissListener.
package me.kiip.sdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

public class KiipFragmentCompat extends Fragment {
    private DialogInterface.OnDismissListener dismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    public void showPoptart(Poptart poptart) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("Kiip").setMessage(poptart.toString())
                .setPositiveButton(android.R.string.ok, null).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                if (dismissListener != null) {
                    dismissListener.onDismiss(d);
                }
            }
        });
        dialog.show();
    }
}
