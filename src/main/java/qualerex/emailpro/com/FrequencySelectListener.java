package qualerex.emailpro.com;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

/**
 * Sets inbox update frequency.
 */
public final class FrequencySelectListener implements AdapterView.OnItemSelectedListener {

    private ManualSetup setup;

    public FrequencySelectListener(ManualSetup setup) {
        this.setup = setup;
    }

    /**
     * Interface callback method to be invoked when an item in this view has been
     * selected. This callback is invoked only when the newly selected
     * position is different from the previously selected position or if
     * there was no selected item.
     *
     * Implementers can call getItemAtPosition(position) if they need to determine
     * the newly selected item.
     *
     * @param parent   The AdapterView where the selection happened
     * @param view     The view within the AdapterView that was clicked
     * @param position The position of the view in the adapter
     * @param id       The row id of the item that is selected
     */
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // position indexes frequencyValues directly, so the array must match the spinner adapter
        // in order and length. When the selection disappears, updateFrequency keeps its last
        // value.
        Log.i("Manual", "Frequency: " + setup.frequencyValues[position]);
        setup.updateFrequency = setup.frequencyValues[position];
    }

    /**
     * Callback method to be invoked when the selection disappears from this
     * view. The selection can disappear for instance when touch is activated
     * or when the adapter becomes empty.
     *
     * @param parent The AdapterView that now contains no selected item.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> parent) {

    }
}
