package qualerex.emailpro.com;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;

final class CidImageLoader implements Runnable
{
    private MessageActivity activity;
    private final String filePath;

    CidImageLoader (MessageActivity activity, String filePath)
    {
        this.activity = activity;
        this.filePath = filePath;
    }

    @Override
    public final void run()
    {
        String replaceMe;
        MessageActivity.progressBar.setVisibility(View.GONE);

        File file = new File(filePath);
        Log.v(activity.logTag, "File name is " + file.getName());
        String cidReference = "src=\"cid:" + file.getName();

        try
        {
            if (activity.htmlContent.contains(cidReference))
            {
                // Point the inline cid: reference at the local file
                int start = activity.htmlContent.indexOf(cidReference);
                String key = activity.htmlContent.substring(start);

                // The key runs from "cid:" to the closing quote. It is cut first at the next ">"
                // and then at the first quote, so src="cid:logo.png@x" alt=""> yields
                // "cid:logo.png@x".
                key = key.substring(key.indexOf("cid:"), key.indexOf(">"));
                key = key.substring(0, key.indexOf("\""));

                replaceMe = "file://" + file.getAbsolutePath();
                // String.replace swaps every occurrence of the key, not only the first.
                activity.htmlContent = activity.htmlContent.replace(key, replaceMe);
                activity.webView.loadDataWithBaseURL("", activity.htmlContent, "text/html", "UTF-8", "");
                Toast.makeText(MessageActivity.appContext, R.string.image_attached, Toast.LENGTH_LONG).show();
            }
            else
            {
                activity.onStatusChanged(2006, file.getAbsolutePath(), 0);
                Toast.makeText(MessageActivity.appContext, R.string.image_displayed_below, Toast.LENGTH_LONG).show();
            }
        }

        catch (Exception e)
        {
            e.printStackTrace();
            activity.onStatusChanged(2006, file.getAbsolutePath(), 0);
        }
    }
}
