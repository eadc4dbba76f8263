package qualerex.emailpro.com;

import android.util.Log;
import android.view.View;

/**
 * Updates the default-account flag from its checkbox
 */
public final class DefaultCheckListener implements View.OnClickListener {

    private LoginActivity activity;

    public DefaultCheckListener(LoginActivity activity) {
        this.activity = activity;
    }

    /**
     * Mirrors the checkbox into initializing. LoginClickListener passes it to LoginTask and calls
     * makeDefault() when it is true.
     */
    public final void onClick(View view) {
        if (activity.defaultCheckBox.isChecked()) {
            activity.initializing = true;
        } else {
            activity.initializing = false;
        }

        Log.i("Login", "set default: " + activity.initializing);
    }
}
