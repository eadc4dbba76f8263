/*
 * Deletes one directory per entry of a date list, under a named top folder in the app's external
 * files directory. MailStorage.deleteDateFolders creates it and runs it on a new thread. It keeps
 * no state beyond the three values given at construction.
 */
package qualerex.emailpro.com.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

final class DateFolderDeleter implements Runnable {
     private final Context context;
     private final String folderName;
     private final ArrayList dates;
     
     DateFolderDeleter(ArrayList dateList, Context ctxt, String folder) {
         dates = dateList;
         context = ctxt;
         folderName = folder;
     }
     
     @Override
     public final void run() {
         Log.v("FileSys", "Datelist: " + dates.toString());
         
         // The folder name is lower-cased to match how MailStorage.getExternalFile names top
         // folders.
         final File directory = new File(context.getExternalFilesDir(null), folderName.toLowerCase());
         
         for(int i = 0; i < dates.size(); i++) {
             // Only the digits of each entry name the directory: "ab-12.34" becomes 1234.
             final File deleteDir = new File(directory, ((String) dates.get(i)).replaceAll("[^0-9]", ""));
             
             if(deleteDir.exists()) {
                 final File[] files = deleteDir.listFiles();
                 
                 // Only files directly inside are removed first, because File.delete removes a
                 // directory only once it is empty.
                 for(final File file : files) {
                     file.delete();
                 }
                 
                 Log.v("FileSys", "Deleting dir: " + deleteDir.getName());
                 deleteDir.delete();
             }
         }
     }
 }
