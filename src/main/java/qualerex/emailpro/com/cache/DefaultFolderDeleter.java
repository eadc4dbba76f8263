/*
 * For each top folder name in the list, removes the subdirectory called name and everything below
 * it. MailStorage.deleteDefaultFolders builds the list of six names and starts this on a new
 * thread.
 */
package qualerex.emailpro.com.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

final class DefaultFolderDeleter implements Runnable {
     private final Context context;
     private final String name;
     private final ArrayList folders;
     
     DefaultFolderDeleter(ArrayList folderList, Context ctxt, String folderName) {
         folders = folderList;
         context = ctxt;
         name = folderName;
     }
     
     @Override
     public final void run() {
         for(int i = 0; i < folders.size(); i++) {  
             // getExternalFile lower-cases the top folder, so "Sent" resolves to sent/name.
             final File deleteDir = new File(MailStorage.getExternalFile(context, (String) folders.get(i)), name);
              
             if(deleteDir.exists()) {
                 // Passing true removes deleteDir itself as well as its contents.
                 MailStorage.deleteRecursively(deleteDir, true);
                 Log.v("FileSys", "Deleting dir: " + deleteDir.getAbsolutePath());             
             }
         }
     }
 }
