/*
 * For each Recipient in the list, deletes one directory built from its address, name and type,
 * then logs it. MailStorage.deleteUserFolders starts this on a new thread. Only the files directly
 * inside a directory are removed before the directory itself.
 */
package qualerex.emailpro.com.cache;

import qualerex.emailpro.com.interfaces.Recipient;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

final class UserFolderDeleter implements Runnable {
      private final ArrayList users;
      private final Context context;
      
      UserFolderDeleter(ArrayList userList, Context ctxt) {
          users = userList;
          context = ctxt;
      }
      
      @Override
      public final void run() {
          for(int i = 0; i < users.size(); i++){
              // Every element must be a Recipient, or the cast throws and ends the thread, leaving
              // later entries unprocessed.
              Recipient user = (Recipient)users.get(i);
             
              final File userDir = new File(context.getExternalFilesDir(null) + File.separator + user.address.toLowerCase() + File.separator + user.name, user.type.replaceAll("[^0-9]", "")); 
              
              Log.v("FileSys", "Deleting u folder: " + user.address);
              Log.v("FileSys", "Deleting u dir: " + userDir.getAbsolutePath());
          
              if(userDir.exists()) {
                  // The files go first because File.delete removes a directory only once it is
                  // empty.
                  final File[] uFiles = userDir.listFiles();
                  
                  for(final File uDeleteFile : uFiles) {
                      uDeleteFile.delete();
                  }
                  
                  Log.v("FileSys", "Deleting dir: " + userDir.getName());
                  userDir.delete();
              }
          }
      }
 }
