/*
 * Builds an ACTION_SEND intent with a fixed subject and the given text and starts it through a
 * chooser.
 */
package by.garvobex.minsk.dexspy.ui;

import android.content.Intent;

import com.cranems.vmdexspy.R;

/**
 * Hands the log text to an e-mail app of the user's choice.
 */
class LogEmailSender {

    static void send(DexActivity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // This MIME type narrows the chooser to apps that take e-mail messages.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.activity_dex_clipboard_title));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.action_email)));
    }
}
