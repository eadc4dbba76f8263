package qualerex.emailpro.com;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

/**
 * Listens for protocol selection
 */
public final class ProtocolSelectListener implements AdapterView.OnItemSelectedListener {

    private ManualSetup setup;

    public ProtocolSelectListener(ManualSetup setup) {
        this.setup = setup;
    }


    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        Log.i("Manual", "Account: " + parent.getItemAtPosition(position));
        // The displayed label is stored as incomingProtocol. With nothing selected it falls back
        // to "POP3".
        setup.incomingProtocol = parent.getItemAtPosition(position).toString();

    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        setup.incomingProtocol = "POP3";
    }

}
