/*
 * Background task that moves messages from one folder to another through
 * EmailDatabase.moveMessages, with inputs set through setFolders and setMessages before execute.
 */
package qualerex.emailpro.com.loaders;

import android.content.Loader;
import android.view.ActionMode;

import java.util.ArrayList;

final class MoveToFolderTask extends DialogTask {
    /**
     * Folders default to empty strings when setFolders is never called.
     */
    private String folder = "", targetFolder = "";
    private ArrayList messages;
    private MessageListLoader owner;

    MoveToFolderTask(MessageListLoader owner, Loader messageListLoader,
			ActionMode mode) {
    	super(messageListLoader, owner.context, mode);
        this.owner = owner;
	}

	public void setFolders(String folder, String to) {
        this.folder = folder;
        this.targetFolder = to;
    }

    public void setMessages(ArrayList messages) {
        this.messages = messages;
    }

	@Override
    protected final Object doInBackground(Object... params) {
        // With no messages the database is not touched, but onPostExecute still reloads the list
        // and finishes the action mode.
        if (messages != null && !messages.isEmpty()) {
        	// From MessageListLoader.moveToFolder, folder holds the folder shown and targetFolder
        	// the destination.
        	owner.source.moveMessages(folder, targetFolder, messages);
        }
        
        return null;
    }
}
