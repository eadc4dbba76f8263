/*
 * Removes the directory of one item, picking the path by folder name. The six names tested
 * (compared ignoring case) get an extra subFolder level, and any other name does not. Digits of
 * the item id name the directory. The files directly inside are deleted first, then the directory.
 */
package qualerex.emailpro.com.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;

final class FolderDeleter implements Runnable {
      private final String folder;
      private final Context context;
      private final String subFolder;
      private final String itemId;
      
      FolderDeleter(String mainFolderName, Context ctxt, String sub, String id) {
          folder = mainFolderName;
          context = ctxt;
          subFolder = sub;
          itemId = id;
      }
      
      @Override
      public final void run() {
          File deleteDir = null;
          // Example: folder "Inbox", sub "x", id "m-42" gives inbox/x/42 under the external files
          // directory. Folder "Drafts" with the same values gives drafts/42, and subFolder is
          // ignored.
          if(folder.equalsIgnoreCase("Sent") || folder.equalsIgnoreCase("Outbox") || folder.equalsIgnoreCase("Encrypted") || folder.equalsIgnoreCase("Decrypted") || folder.equalsIgnoreCase("Attachment") || folder.equalsIgnoreCase("Inbox")) {
              Log.v("FileSys", "Dir found: " + folder);
           
              deleteDir = new File(context.getExternalFilesDir(null) + File.separator + folder.toLowerCase() + File.separator + subFolder, itemId.replaceAll("[^0-9]", ""));
          }else{
              Log.v("FileSys", "Dir unfound: " + folder);
           
              deleteDir = new File(context.getExternalFilesDir(null) + File.separator + folder.toLowerCase(), itemId.replaceAll("[^0-9]", ""));
          }
          
          if(deleteDir.exists()) {
              // Only the first level of files is removed before the directory, since File.delete
              // needs an empty directory.
              final File[] files = deleteDir.listFiles();
              
              for(final File file : files) {
                  file.delete();
              }
              
              Log.v("FileSys", "Deleting dir: " + deleteDir.getName());
              deleteDir.delete();
          }
      }
 }
