/*
 * Static helpers for mail files kept under the app's external files directory. getExternalFile
 * resolves paths, and the delete methods each start one Runnable from this package on a fresh
 * thread. deleteRecursively, copyAll and writeContent work synchronously on the caller's thread.
 * The instance fields form a plain record that none of the static methods read.
 */
package qualerex.emailpro.com.cache;

import qualerex.emailpro.com.chips.RecipientEntry;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

public final class MailStorage
{
    public String folderName;
    public long timestamp;
    public RecipientEntry entry;
    public String messageId;
    
    public static String formatNow() {
        Calendar date = Calendar.getInstance();
        
        // Calendar.MONTH is zero-based, hence the +1 and the test against 9. Index 8 gives "09"
        // and index 9 gives "10".
        String month = (date.get(Calendar.MONTH) < 9) ? "0" + (date.get(Calendar.MONTH) + 1) : "" + (date.get(Calendar.MONTH) + 1);
        String day = (date.get(Calendar.DAY_OF_MONTH) < 10) ? "0" + date.get(Calendar.DAY_OF_MONTH) : "" + date.get(Calendar.DAY_OF_MONTH);
        
        String hour = (date.get(Calendar.HOUR_OF_DAY) < 10) ? "0" + date.get(Calendar.HOUR_OF_DAY) : "" + date.get(Calendar.HOUR_OF_DAY);
        String minute = (date.get(Calendar.MINUTE) < 10) ? "0" + date.get(Calendar.MINUTE) : "" + date.get(Calendar.MINUTE);
        String second = (date.get(Calendar.SECOND) < 10) ? "0" + date.get(Calendar.SECOND) : "" + date.get(Calendar.SECOND);

        // The result reads as year-month-day hour:minute:second with two-digit fields, in the
        // default time zone that Calendar.getInstance uses.
        return date.get(Calendar.YEAR) + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;
    }
    
    /**
     * The top folder is named in lower case, as StorageDirectoryCreator and the deleters name it,
     * whatever case the caller uses: "Sent/a@b.c" gives sent/a@b.c.
     */
    public static File getExternalFile(Context context, String relativePath) {
        // Only the first path segment is lower-cased. With no separator, the whole string counts
        // as the top folder.
        int cut = relativePath.indexOf(File.separator);
        String path = (cut < 0) ? relativePath.toLowerCase() : relativePath.substring(0, cut).toLowerCase() + relativePath.substring(cut);
        return new File(context.getExternalFilesDir(null), path);
    }
    
    /**
     * Each delete method returns true at once, before its thread runs, so the result says nothing
     * about whether anything was deleted.
     */
    public static boolean deleteDateFolders(Context context, ArrayList dates, String folderName) {
        new Thread(new DateFolderDeleter(dates, context, folderName)).start();
        
        return true;
    }
    
    public static boolean deleteFolderDir(Context context, String folder, String subFolder, String itemId) {
        new Thread(new FolderDeleter(folder, context, subFolder, itemId)).start();
        
        return true;
    }
    
    public static boolean deleteItems(Context context, String folder, String subFolder, String itemId) {
        new Thread(new ItemDeleter(folder, context, subFolder, itemId)).start();
        
        return true;
    }
    
    public static boolean deleteUserFolders(Context context, ArrayList users) {
        new Thread(new UserFolderDeleter(users, context)).start();
        
        return true;
    }
    
    /**
     * The six fixed names are top folders, and folderName is the subdirectory removed under each
     * of them.
     */
    public static boolean deleteDefaultFolders(Context context, String folderName) {
        final ArrayList list = new ArrayList();
        list.add("Encrypted");
        list.add("Decrypted");
        list.add("Sent");
        list.add("Inbox");
        list.add("Outbox");
        list.add("Attachment");
        
        new Thread(new DefaultFolderDeleter(list, context, folderName)).start();
       
        return true;
    }
    
    /**
     * Deletes every file below target, depth first. Target itself is removed only when removeTarget is
     * true, so false empties the directory but keeps it.
     */
    public static void deleteRecursively(File target, boolean removeTarget) {
        File[] files;
        
        // removeTarget is passed down, so with false every file goes but the whole tree of
        // subdirectories stays in place, empty.
        for(int i=0, j=(files = target.listFiles()).length; i < j; i++) {
            if(files[i].isDirectory()) {
                deleteRecursively(files[i], removeTarget);
            }else{
                files[i].delete(); 
            }
        }
        
        if(removeTarget){
            target.delete(); 
        }
    }
    
    /**
     * Copies each entry directly inside target into writeTo under the same name, in 1024-byte
     * chunks. With del set, each source is deleted after its copy, then anything left is deleted
     * and target itself removed.
     */
    public static void copyAll(File target, File writeTo, Boolean del) throws IOException {
        Log.v("FileSys", "Copying all: " + target);
        Log.v("FileSys", "Copying to: " + writeTo);
        
        File[] files = target.listFiles();
        
        for(final File file : files) {
            InputStream is = null;
            OutputStream os = null;
            
            is = new FileInputStream(file);
            
            // writeTo is created on the first entry only, so an empty target creates no
            // destination.
            if(!writeTo.exists()) {
                writeTo.mkdirs();
            }
            
            os = new FileOutputStream(new File(writeTo, file.getName()));
        
            byte[] buf = new byte[1024];
            int len;
                      
            try {
                // read returns -1 at end of stream, which ends the loop.
                while((len = is.read(buf)) > 0) {
                    os.write(buf, 0, len);
                }
            } finally {
                is.close();
                os.close();
            }
               
            if(del) {
                file.delete();
            }
        }
        
        // A second pass retries any direct entry still present before target is removed.
        if(del) {
            if(target.exists()) {
                File[] remove = null;
                for(int i=0, j=(remove = target.listFiles()).length; i < j; i++) {
                    remove[i].delete();
                }
                target.delete();
            }
        }
    }
    
    public static void writeContent(File dir, byte[] content) {
        // The fixed file name means each call overwrites the previous content in dir.
        final File toWrite = new File(dir, "email_pro_content");
           
        OutputStream os = null;
        
        try {
            os = new BufferedOutputStream(new FileOutputStream(toWrite));
            
            os.write(content);
            os.flush();
            os.close();
        }catch(final IOException exc) {
            exc.printStackTrace();
        }finally {
            // Closing again here releases the file when write or flush threw before the close in
            // the try.
            if(os != null) {
                try {
                    os.close();
                }catch(final IOException exc) {
                    exc.printStackTrace();
                }
            }
        }
    }
    
}
