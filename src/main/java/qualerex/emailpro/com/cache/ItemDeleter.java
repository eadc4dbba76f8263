/*
 * Empties one item directory, or a whole top folder when no item id is given. Only Sent and Outbox
 * (any case) add the subFolder level to the path. The chosen directory's children and their own
 * children are deleted, but the directory itself is kept.
 */
package qualerex.emailpro.com.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;

final class ItemDeleter implements Runnable {
     private final Context context;
     private final String folder;
     private final String subFolder;
     private final String itemId;
     
     ItemDeleter(String folderName, Context ctxt, String sub, String id) {
         folder = folderName;
         context = ctxt;
         subFolder = sub;
         itemId = id;
     }
     
     @Override
     public final void run() {
         File deleteDir = null;
         
         // Example: "Outbox", sub "s", id "k9" gives outbox/s/9; "Inbox" with the same values
         // gives inbox/9.
         if(folder.equalsIgnoreCase("Sent") || folder.equalsIgnoreCase("Outbox")) {
             deleteDir = new File(context.getExternalFilesDir(null) + File.separator + folder.toLowerCase() + File.separator + subFolder, itemId.replaceAll("[^0-9]", ""));
         }else{
             if(!itemId.equals("")) {
                 deleteDir = new File(context.getExternalFilesDir(null) + File.separator + folder.toLowerCase(), itemId.replaceAll("[^0-9]", ""));
             }else{
                 // No item given: clear the whole folder
                 deleteDir = new File(context.getExternalFilesDir(null), folder.toLowerCase());
             }
         }
             
         if(deleteDir.exists()) {  
             // This reaches two levels: each child, and the entries inside a child directory.
             // Anything deeper keeps its parent directory from being deleted.
             for(final File file : deleteDir.listFiles()) {
                 
                 if(file.isDirectory()) {
                     File[] newFiles = file.listFiles();
                     
                     for(File deleteFile : newFiles) {
                         deleteFile.delete();
                     }
                 }
                     
                 Log.v("FileSys", "Deleting dir: " + file.getName());
                 // A child directory can go here only because its entries were deleted just above.
                 file.delete();
             }       
         }
     }
 }
