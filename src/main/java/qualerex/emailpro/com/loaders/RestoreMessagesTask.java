/*
 * Background task that hands two message lists from one folder to the owner's source. setFolder
 * and setLists are meant to be called before it runs; otherwise the folder is empty and the lists
 * are null, so nothing is sent. The loader, the owner's context and the action mode go to
 * DialogTask.
 */
package qualerex.emailpro.com.loaders;

import android.content.Loader;
import android.view.ActionMode;

import java.util.ArrayList;

final class RestoreMessagesTask extends DialogTask {
    private String folder = "";
    private ArrayList primaryList;
    private ArrayList secondaryList;
    private MessageListLoader owner;

    RestoreMessagesTask(MessageListLoader owner, Loader messageListLoader, ActionMode mode) {
        super(messageListLoader, owner.context, mode);
        this.owner = owner;
    }

    public void setFolder(String name) {
        this.folder = name;
    }

    /**
     * Either list may be null. The references are stored, not copied, so later changes by the
     * caller are seen when the task runs.
     */
    public void setLists(ArrayList primary, ArrayList secondary) {
        this.primaryList = primary;
        this.secondaryList = secondary;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        // Each list is used only when non-null and non-empty. The primary list goes to moveToInbox
        // first, then the secondary list to moveToSent, both from the same folder.
        if (primaryList != null && !primaryList.isEmpty()) {
        	owner.source.moveToInbox(folder, primaryList);
        }
        if (secondaryList != null && !secondaryList.isEmpty()) {
        	owner.source.moveToSent(folder, secondaryList);
        }
        
        return null;
    }
}
