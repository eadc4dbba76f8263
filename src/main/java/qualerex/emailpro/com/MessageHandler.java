/*
 * Receives message body text under the "message" bundle key and displays it on the thread this
 * Handler is bound to. Multipart mail is rendered as HTML in the web view, and any other mail type
 * goes into contentView as plain text.
 */
package qualerex.emailpro.com;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class MessageHandler extends Handler
{
    private MessageActivity activity;

    MessageHandler (MessageActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        super.handleMessage(msg);
        Log.v(activity.logTag, "Handle message");

        if (activity.mailType.equalsIgnoreCase("Multipart"))
        {
            // Loading about:blank first clears the previous page before the new HTML is loaded.
            activity.webView.loadUrl("about:blank");
            activity.webView.loadDataWithBaseURL("", msg.getData().getString("message"), "text/html", "UTF-8", "");
        }

        else
        {
            activity.contentView.setText("");
            activity.contentView.setText(msg.getData().getString("message"));
        }
    }
}
