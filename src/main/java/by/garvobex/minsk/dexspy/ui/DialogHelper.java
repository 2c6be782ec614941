/*
 * Static helpers that build and immediately show AlertDialogs: an error dialog with one OK button,
 * and a confirm dialog with positive and negative buttons. Each button gets a listener that runs
 * an optional Runnable, so a null callback just lets the dialog close.
 */
package by.garvobex.minsk.dexspy.ui;

import android.app.AlertDialog;
import android.content.Context;

import com.cranems.vmdexspy.R;

public class DialogHelper {

    /**
     * With no callback, OK only dismisses the dialog.
     */
    public static AlertDialog showErrorDialog(Context context, String message) {
        return showErrorDialogWithCallback(context, message, null);
    }

    public static AlertDialog showErrorDialogWithCallback(Context context, String message, Runnable cb) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The title comes from a string resource, while the message is shown as given.
        builder.setTitle(context.getString(R.string.dialog_error_title));
        builder.setMessage(message);
        builder.setPositiveButton(R.string.dialog_error_ok_button_text, new OkClickListener(cb));
        // show() creates and displays the dialog in one step and returns it, so the caller can
        // dismiss it later.
        return builder.show();
    }

    public static AlertDialog showConfirmDialog(Context context, String message, String title, String positiveBtnTitle, String negativeBtnTitle, Runnable positiveClb) {
        // The negative button gets a null callback, so pressing it runs nothing.
        return showConfirmDialogWithCancel(context, message, title, positiveBtnTitle, negativeBtnTitle, positiveClb, null);
    }

    public static AlertDialog showConfirmDialogWithCancel(Context context, String message, String title, String positiveBtnTitle, String negativeBtnTitle, Runnable positiveClb, Runnable negativeClb) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveBtnTitle, new PositiveClickListener(positiveClb));
        builder.setNegativeButton(negativeBtnTitle, new NegativeClickListener(negativeClb));

        return builder.show();
    }
}
