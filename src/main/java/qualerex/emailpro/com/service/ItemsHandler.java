/*
 * Hands one stored list of items to a listener by casting it to FileSelectedListener and calling
 * onFilesSelected.
 */
package qualerex.emailpro.com.service;

import java.util.ArrayList;

public final class ItemsHandler {

    ItemsHandler(ArrayList arraylist) {
        items = arraylist;
    }

    public final void handle(Object obj) {
        ((FileSelectedListener) obj).onFilesSelected(items);
    }

    private final ArrayList items;
}
