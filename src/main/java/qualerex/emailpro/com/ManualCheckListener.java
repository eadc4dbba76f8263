/*
 * Copies the default checkbox state into ManualSetup.isDefaultAccount on each click and logs the
 * result. A change made through setChecked in code fires no click, so the field would not follow
 * it.
 */
package qualerex.emailpro.com;

import android.util.Log;
import android.view.View;

/**
 * Checkbox listener for the default account flag of a manual account
 */
public final class ManualCheckListener implements View.OnClickListener {

    private ManualSetup setup;

    public ManualCheckListener(ManualSetup setup) {
        this.setup = setup;
    }

    public final void onClick(View view) {
        if (setup.defaultCheckBox.isChecked()) {
            setup.isDefaultAccount = true;
        } else {
            setup.isDefaultAccount = false;
        }

        Log.i("Manual", "Checked is: " + setup.isDefaultAccount);
    }

}
