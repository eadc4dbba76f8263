/*
 * Appends a tappable image, loaded from imagePath, to the activity's image layout. It hides the
 * shared progress bar and builds a centered, full-width ImageView. It attaches an
 * ImageViewClickListener that receives this adder and the path, then moves focus from the web view
 * to the new image.
 */
package qualerex.emailpro.com;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

final class ImageViewAdder implements Runnable
{
    MessageActivity activity;
    private final String imagePath;

    ImageViewAdder (MessageActivity activity, String imagePath)
    {
        this.activity = activity;
        this.imagePath = imagePath;
    }

    @Override
    public final void run()
    {
        MessageActivity.progressBar.setVisibility(View.GONE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        ImageView imageView = new ImageView(MessageActivity.appContext);
        imageView.setOnClickListener(new ImageViewClickListener(this, imagePath));
        imageView.setBackground(null);
        imageView.setPadding(5,5,5,5);
        imageView.setLayoutParams(params);
        imageView.setFitsSystemWindows(true);
        // The bitmap comes from MessageActivity.decodeSampledBitmap for the same path the click
        // listener receives.
        imageView.setImageBitmap(MessageActivity.decodeSampledBitmap(imagePath));
        imageView.setFocusable(true);

        // The web view's focus is cleared first so that the new image can take focus.
        activity.webView.clearFocus();
        imageView.requestFocus();
        activity.imageLayout.addView(imageView);

        Log.v(activity.logTag, "Image added: " + imagePath);
    }
}
