/*
 * Background task that passes a folder name and a message list to the owner's source.moveToSent.
 * Callers set both before the task runs; the folder stays the empty string when setFolder is
 * skipped. The loader, the owner's context and the action mode go to DialogTask.
 */
package qualerex.emailpro.com.loaders;

import android.content.Loader;
import android.view.ActionMode;

import java.util.ArrayList;

final class MoveToSentTask extends DialogTask {
    private String folder = "";
    private ArrayList messages;
    private MessageListLoader owner;

    MoveToSentTask(MessageListLoader owner, Loader messageListLoader, ActionMode mode) {
        super(messageListLoader, owner.context, mode);
        this.owner = owner;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    /**
     * Only the reference is kept, so changes the caller makes to the list before the task runs are
     * seen.
     */
    public void setMessages(ArrayList messages) {
        this.messages = messages;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        // With no messages nothing is written, yet the loader still reloads.
        if (messages != null && !messages.isEmpty()) {
        	owner.source.moveToSent(folder, messages);
        }
        
        return null;
    }
}
