package qualerex.emailpro.com.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

final class DefaultFolderDeleter implements Runnable {
     private final Context context;
     private final String name;
     private final ArrayList folders;
     
     DefaultFolderDeleter(ArrayList hold, Context ctxt, String highest) {
         folders = hold;
         context = ctxt;
         name = highest;
     }
     
     @Override
     public final void run() {
         for(int i = 0; i < folders.size(); i++) {  
             final File deleteThread = new File(MailStorage.getExternalFile(context, (String) folders.get(i)), name);
              
             if(deleteThread.exists()) {
                 // Removes name together with everything below it.
                 MailStorage.deleteRecursively(deleteThread, true);
                 Log.v("FileSys", "Deleting dir: " + deleteThread.getAbsolutePath());             
             }
         }
     }
 }
