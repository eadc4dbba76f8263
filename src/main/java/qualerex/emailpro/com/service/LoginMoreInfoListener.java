/*
 * Dialog click handler that searches the stored server message for the first http or https link
 * and opens it with a VIEW intent. When the message holds no link, the click does nothing.
 */
package qualerex.emailpro.com.service;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 'More info' clickListener for the web sign-in error: opens the address the server's message
 * names, if it names one.
 */
final class LoginMoreInfoListener implements
        android.content.DialogInterface.OnClickListener {

    private Context context;
    private String serverMessage;

    LoginMoreInfoListener(Context context, String serverMessage) {
        this.context = context;
        // serverMessage must be non-null, since the matcher is built on it at click time.
        this.serverMessage = serverMessage;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // The match ends only at whitespace or at the end of the message, and only the first match
        // is used.
        Matcher link = Pattern.compile("https?://\\S+").matcher(serverMessage);
        if (link.find()) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.group())));
        }
    }
}
