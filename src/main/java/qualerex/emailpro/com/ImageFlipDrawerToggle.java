/*
 * Navigation drawer toggle that mirrors an arrow image horizontally while the drawer is open and
 * restores it when the drawer closes.
 */
package qualerex.emailpro.com;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;

final class ImageFlipDrawerToggle extends ActionBarDrawerToggle
{
    private final ImageView arrowView;

    ImageFlipDrawerToggle(Activity activity, DrawerLayout drawerLayout, ImageView arrowView)
    {
        // ic_drawer is the toggle icon, and the yes and no strings serve as the open and close
        // content descriptions.
        super(activity, drawerLayout, R.drawable.ic_drawer, R.string.yes, R.string.no);
        this.arrowView = arrowView;
    }

    @Override
    public void onDrawerClosed(View drawerView)
    {
        arrowView.setScaleX(1);
    }

    @Override
    public void onDrawerOpened(View drawerView)
    {
        arrowView.setScaleX(-1);
    }
}
