/*
 * Background task that hands the source folder, target folder and messages to
 * EmailDatabase.deleteMessages. setMoveParams must run before execute, or the task passes null
 * folders and an empty list.
 */
package qualerex.emailpro.com.loaders;

import android.content.Loader;
import android.view.ActionMode;

import java.util.ArrayList;

final class MoveMessagesTask extends DialogTask {
    private String folder;
    private String targetFolder;
    private ArrayList messages = new ArrayList();
    private MessageListLoader owner;

    MoveMessagesTask(MessageListLoader owner, Loader messageListLoader, ActionMode mode) {
        super(messageListLoader, owner.context, mode);
        this.owner = owner;
    }

    public void setMoveParams(ArrayList messages, String folder, String targetFolder) {
        this.messages = messages;
        this.folder = folder;
        this.targetFolder = targetFolder;
    }

    @Override
    protected final Object doInBackground(Object... params) {
       // Argument order follows setMoveParams: the shown folder first, then the target.
       owner.source.deleteMessages(folder, targetFolder, messages);
       return null;
    }
    
}
