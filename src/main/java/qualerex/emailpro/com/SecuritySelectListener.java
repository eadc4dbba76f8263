/*
 * Sets ManualSetup.socketFactory from the security spinner. The item "None" clears it, and any
 * other item selects the SSL socket factory class by name.
 */
package qualerex.emailpro.com;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

/**
 * Listens for security selection
 */
public final class SecuritySelectListener implements AdapterView.OnItemSelectedListener {

    private ManualSetup setup;

    public SecuritySelectListener(ManualSetup setup) {
        this.setup = setup;
    }


    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        Log.i("Manual", "Security: " + parent.getItemAtPosition(position));

        if (parent.getItemAtPosition(position).equals("None")) {
            setup.socketFactory = "";
        } else {
            setup.socketFactory = "javax.net.ssl.SSLSocketFactory";
        }

    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        // With no selection the factory is cleared, the same as choosing "None".
        setup.socketFactory = "";
    }
}
