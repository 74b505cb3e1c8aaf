/*
 * Builds dialogs with android.app.AlertDialog.Builder and shows them at once. showMessage leaves
 * button handling to the builder. showConfirm cannot be cancelled and overrides its positive
 * button, so the caller's listener runs only through that button.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Simple dialogs (android.app.AlertDialog).
 */
public class DialogUtils {

    /**
     * A message with an OK button that closes it. The context must be an Activity.
     */
    public static void showMessage(Context context, String message) {
        // A null listener on the positive button lets the dialog dismiss itself when the button is
        // clicked.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The first-start confirm dialog. It can only be closed with its button, which dismisses it
     * and then runs the listener with the button as the view.
     */
    public static void showConfirm(Activity activity, final View.OnClickListener listener) {
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("Reading practice needs the microphone. Please allow microphone access on the next screen.")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.show();
        // The button exists once the dialog is shown. This replaces its default handling, so a
        // click dismisses the dialog and then runs the listener.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the listener runs, so anything the listener shows appears
                // without this dialog still on screen.
                dialog.dismiss();
                listener.onClick(v);
            }
        });
    }
}
