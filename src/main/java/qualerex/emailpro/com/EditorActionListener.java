package qualerex.emailpro.com;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Custom listener to check if "Done" button on keyboard is pressed
 */
public final class EditorActionListener implements TextView.OnEditorActionListener {

    private LoginActivity activity;

    public EditorActionListener(LoginActivity activity) {
        this.activity = activity;
    }

    /**
     * Simulates press on "Login" button when "Done" on keyboard is selected
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        boolean handled = false;

        // Only the Done action is handled. Returning false for others leaves their default
        // handling to the TextView.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Runs the login button's listener as if it were tapped.
            activity.loginButton.performClick();
            handled = true;
        }

        return handled;
    }

}
