/*
 * Shows one stored image file. Each instance keeps its image's path, and on a click it starts an
 * ACTION_VIEW intent for that file through the ImageViewAdder's activity.
 */
package qualerex.emailpro.com;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;

/**
 * Opens an image shown below the message in an image viewer.
 */
final class ImageViewClickListener implements View.OnClickListener
{
    private ImageViewAdder adder;
    private final String imagePath;

    ImageViewClickListener(ImageViewAdder adder, String imagePath)
    {
        this.adder = adder;
        this.imagePath = imagePath;
    }

    @Override
    public void onClick(View v)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(imagePath)), "image/*");
        adder.activity.startActivity(intent);
    }
}
