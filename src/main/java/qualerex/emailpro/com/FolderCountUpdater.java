/*
 * Runnable that stores a folder's unread count in the inbox's shared map, then reloads accounts
 * and folders and rebuilds the drawer, so the rebuilt drawer already sees the new count.
 */
package qualerex.emailpro.com;

final class FolderCountUpdater implements Runnable
{
    private InboxList list;
    private final int count;
    private final String folder;

    FolderCountUpdater(InboxList list, String folder, int count)
    {
        this.list = list;
        this.folder = folder;
        this.count = count;
    }

    @Override
    public void run()
    {
        InboxList.accountUnreadCounts.put(folder, count);
        list.loadAccountsAndFolders();
        list.buildDrawerList();
    }
}
