/*
 * Makes the shared static progress bar visible; the image runnables hide it again.
 */
package qualerex.emailpro.com;

import android.view.View;

final class ProgressShower implements Runnable
{
    @Override
    public final void run()
    {
        MessageActivity.progressBar.setVisibility(View.VISIBLE);
    }
}
