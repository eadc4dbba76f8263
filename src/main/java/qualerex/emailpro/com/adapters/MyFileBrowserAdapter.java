/*
 * Backs a file-picker dialog: lists one directory's folders above its files, with ".." to go up
 * when the directory has a parent, and picks an icon per file from its extension and MIME type.
 * Small image files, or their small thumbnails, are shown as their own icon. Clicking a folder
 * reloads the two parallel lists in place and shows the dialog again; clicking a file toggles its
 * checkbox, and checked state is read back from the dialog's selectedFiles. refresh empties or
 * creates the thumbnail directory, starts a low-priority FileScanThread and posts a runnable to
 * the handler one second later; createThumbnail writes downscaled copies into that directory.
 */
package qualerex.emailpro.com.adapters;

import qualerex.emailpro.com.R;
import qualerex.emailpro.com.cache.MailStorage;
import qualerex.emailpro.com.cache.MediaConfig;
import qualerex.emailpro.com.service.FileBrowserDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;

public class MyFileBrowserAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private Activity activity;
    private int rowLayout;
    private LayoutInflater inflater;
    private FileRowHolder viewHolder;
    /**
     * names and paths are parallel: entry i of names is the display name of entry i of paths; both
     * are filled only by addEntries and cleared together in loadDirectory.
     */
    private ArrayList names;
    private Context context;
    private Bitmap folderIcon, videoIcon, photoIcon, textIcon, audioIcon, otherIcon;
    private Bitmap pdfIcon, xlsIcon, pptIcon, docIcon, secureIcon;
    private Thread loaderThread;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the refresh runnable
     * runs on that thread.
     */
    Handler handler = new Handler();
    boolean thumbsLoaded = false;
    boolean refreshing = false;
    boolean autoScan = true;
    /**
     * Static, so shared by every instance; createThumbnail clears both when it finishes.
     */
    static Bitmap sourceBitmap, scaledBitmap;
    File currentDir;
    FileBrowserDialog storage;
    String thumbnailPath = "";

    ArrayList paths;

    String tag = "MFBA";
    private Uri imageUri;


    public MyFileBrowserAdapter(Activity activity, FileBrowserDialog storage, File dir) {
        this.context = activity;
        this.activity = activity;
        this.rowLayout = R.layout.dialog_file_browser_row;
        folderIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_local_folder);
        videoIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_local_video);
        photoIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_local_photo);
        textIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_local_text);
        audioIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_local_audio);
        otherIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_local_others);
        pdfIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_local_pdf);
        xlsIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_local_xls);
        pptIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_local_ppt);
        docIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_local_doc);
        secureIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_local_secpro);

        names = new ArrayList();

        paths = new ArrayList();

        this.storage = storage;
        // loadDirectory already sets currentDir; the assignment below stores the same directory.
        loadDirectory(dir);

        currentDir = dir;

        Log.v(tag, "RELOADED");
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressLint("ViewHolder")
    public View getView(int position, View convertView, ViewGroup parent) {

        // Fill-parent params given to file rows' checkbox so it spans the row once the title is
        // hidden.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

        // convertView is ignored and a new row is inflated each time, so no state carries over
        // from a reused row; this is why the checkbox below is only ever set to checked.
        viewHolder = new FileRowHolder();

        inflater = activity.getLayoutInflater();
        convertView = inflater.inflate(rowLayout, parent, false);
        viewHolder.titleView = (TextView) convertView.findViewById(R.id.file_browse_file_name);
        viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.file_browse_check_box);
        viewHolder.iconView = (ImageView) convertView.findViewById(R.id.file_browse_thumbnail);
        convertView.setTag(viewHolder);

        // paths holds full paths; the parent entry's path ends in "/..", so getName returns "..".
        File mFile = new File(paths.get(position).toString());

        if (mFile.getName().equals("..")) {

            viewHolder.iconView.setImageBitmap(null);
            viewHolder.titleView.setText(mFile.getName());
            viewHolder.checkBox.setVisibility(View.INVISIBLE);

        } else if (mFile.isDirectory()) {

            viewHolder.iconView.setImageBitmap(folderIcon);
            viewHolder.titleView.setText(mFile.getName());
            viewHolder.checkBox.setVisibility(View.INVISIBLE);

        } else {

            // File rows show their name as the checkbox label instead of in the title.
            viewHolder.titleView.setVisibility(View.GONE);
            viewHolder.iconView.setImageBitmap(otherIcon);
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.checkBox.setText(mFile.getName());
            viewHolder.checkBox.setLayoutParams(lp);

            // Selection is matched by File equality on the path string, e.g.
            // "/sdcard/Download/a.txt", so selectedFiles must hold files built from the same
            // directory path.
            File tempFile = new File(currentDir + File.separator + mFile.getName());

            if (storage.selectedFiles.contains(tempFile)){

                viewHolder.checkBox.setChecked(true);

            }

            // Attached after setChecked so the initial state does not trigger the listener.
            viewHolder.checkBox.setOnCheckedChangeListener(new FileCheckListener(this));

            String filename = mFile.getPath();

            // The dot is searched in the whole path: "/data/v1.2/readme" gives extension
            // "2/readme", which maps to no MIME type and keeps the generic icon.
            if (filename.lastIndexOf(".") != -1) {

                String ext = filename.substring(filename.lastIndexOf(".") + 1);

                // Compared case-sensitively, unlike the MIME lookup below, which lowercases the
                // extension.
                if (ext.equals("secpro")) {

                    viewHolder.iconView.setImageBitmap(secureIcon);

                } else {

                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());

                    // Falls back to a video type for extensions in MediaConfig.videoExtensions
                    // that the platform MIME map does not know.
                    if (mime == null && MediaConfig.videoExtensions.contains(ext.toLowerCase())) {
                        mime = "video/*";
                    }

                    if (mime != null) {

                        // Major type before the slash, e.g. "image/png" gives "image".
                        String type = mime.substring(0, (mime.indexOf("/")));

                        if (type.equals("video")) {

                            viewHolder.iconView.setImageBitmap(videoIcon);

                        } else if (type.equals("image")) {

                            // isImageFile accepts a fixed extension list; image types outside it
                            // get the generic photo icon.
                            if (!MyFileBrowserAdapter.isImageFile(paths.get(position).toString())) {

                                viewHolder.iconView.setImageBitmap(photoIcon);

                            } else {

                                // true means neither the file nor its thumbnail is small enough,
                                // so the generic icon stays; false means imageUri was just set for
                                // this file.
                                boolean needsThumbnail = resolveThumbnail(paths.get(position).toString(), true);

                                if (needsThumbnail) {

                                    viewHolder.iconView.setImageBitmap(photoIcon);

                                } else {

                                    viewHolder.iconView.setImageURI(imageUri);
                                }
                            }

                        } else if (type.equals("text")) {

                            viewHolder.iconView.setImageBitmap(textIcon);

                        } else if (type.equals("audio")) {

                            viewHolder.iconView.setImageBitmap(audioIcon);

                        } else if (mime.substring(mime.lastIndexOf("/") + 1).equals("pdf")) {

                            viewHolder.iconView.setImageBitmap(pdfIcon);

                        } else if (mime.substring(mime.lastIndexOf("/") + 1).equals("vnd.ms-excel")) {

                            viewHolder.iconView.setImageBitmap(xlsIcon);

                        } else if (mime.substring(mime.lastIndexOf("/") + 1).equals("vnd.ms-powerpoint")) {

                            viewHolder.iconView.setImageBitmap(pptIcon);

                        } else if (mime.substring(mime.lastIndexOf("/") + 1).equals("msword")) {

                            viewHolder.iconView.setImageBitmap(docIcon);
                        }
                    }
                }
            }
        }

        return convertView;
    }

    private void addEntries(String pathname, ArrayList path) {
        // The default-locale Collator sets the final order, replacing the code-point order from
        // Arrays.sort in loadDirectory.
        Collator collator = Collator.getInstance();

        if (!path.isEmpty()) {
            Object[] dirs = path.toArray();
            Arrays.sort(dirs, collator);
            for (int i = 0; i < dirs.length; i++) {
                // The parent entry becomes e.g. "/sdcard/Download/..".
                File file = new File(pathname + "/" + dirs[i]);

                try {
                    // Skips the thumbnail directory itself; if reading that directory's path
                    // throws, the entry is added anyway.
                    if (!file.getAbsolutePath().equals(storage.thumbnailDir.getAbsolutePath())) {
                        names.add(file.getName());
                        paths.add(file.getPath());
                    }
                } catch (Exception e) {
                    names.add(file.getName());
                    paths.add(file.getPath());
                }
            }
        }
    }

    /**
     * Both lists are cleared first, so a missing directory leaves the list empty.
     */
    private void loadDirectory(File dir) {
        Log.v(tag, "Loading list");
        currentDir = dir;
        names.clear();
        paths.clear();

        ArrayList filelist = new ArrayList();

        if (dir.exists()) {
            ArrayList dirs = new ArrayList();
            ArrayList files = new ArrayList();

            // A root directory has no parent, so it gets no ".." entry.
            if (dir.getParentFile() != null) {
                dirs.add("..");
            }

            DirectoryFilter dirFilter = new DirectoryFilter();
            SelectedFileFilter fileFilter = new SelectedFileFilter(this, filelist);

            String[] fa = dir.list(dirFilter);
            String[] fl = dir.list(fileFilter);

            // unreadable folders list nothing
            if (fa == null) {
                fa = new String[0];
            }
            if (fl == null) {
                fl = new String[0];
            }

            // Code-point order here; addEntries re-sorts each group with the collator.
            Arrays.sort(fa);
            Arrays.sort(fl);

            for (String d : fa) {
                dirs.add(d);
            }

            for (String d : fl) {
                files.add(d);
            }

            //add files
            addEntries(dir.getAbsolutePath(), dirs);
            addEntries(dir.getAbsolutePath(), files);
        }

        Log.v(tag, "Done list");
    }

    private Runnable refreshRunnable = new FileRefreshRunnable(this);

    public final void refresh() {
        // refreshing is true only while this method runs; it is reset at the end.
        if (loaderThread != null) {
            loaderThread.interrupt();
            refreshing = true;
        }
        // Drops any pending refresh runnable so only the one posted below stays queued.
        cancelRefresh();
        // delete all thumbs

        File thumbStore = new File(storage.thumbnailDir.getAbsolutePath());

        // An existing thumbnail directory is emptied; a missing one is created.
        if (thumbStore.exists()) {
            // Deletes all thumbnails
            MailStorage.deleteRecursively(new File(storage.thumbnailDir.getAbsolutePath()), false);
        } else {
            thumbStore.mkdirs();
        }

        // scan for thumbnails
        loaderThread = new FileScanThread(this);
        loaderThread.setPriority(Thread.MIN_PRIORITY);
        loaderThread.start();

        // The runnable runs one second later on the handler's thread.
        handler.postDelayed(refreshRunnable, 1000);

        refreshing = false;
    }

    final void cancelRefresh() {
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Only all-lowercase or all-uppercase extensions match: "a.png" and "a.PNG" pass, "a.Png" does
     * not.
     */
    static boolean isImageFile(String path) {
        String ext = path.substring(path.lastIndexOf(".") + 1);

        return ((ext.equals("jpg")) || (ext.equals("JPG")) || (ext.equals("jpeg")) || (ext.equals("JPEG")) || (ext.equals("gif")) || (ext.equals("GIF")) || (ext.equals("bmp")) || (ext.equals("BMP")) ||
                (ext.equals("png")) || (ext.equals("PNG")) || (ext.equals("tif")) || (ext.equals("TIF")) || (ext.equals("tiff")) || (ext.equals("TIFF")) || (ext.equals("pcx")) || (ext.equals("PCX")) ||
                (ext.equals("tga")) || (ext.equals("TGA")) || (ext.equals("webp")) || (ext.equals("WEBP")));
    }

    /**
     * Files up to 2048 bytes are shown directly. Larger ones use their thumbnail only if it exists
     * and is itself at most 2048 bytes. imageUri changes only when updateUri is true.
     */
    boolean resolveThumbnail(String path, boolean updateUri) {
        // The thumbnail is looked up by file name alone, so same-named images in different folders
        // use one thumbnail file.
        String name = path.substring(path.lastIndexOf("/") + 1);

        File thumbnail = new File(storage.thumbnailDir.getAbsolutePath(), name);
        File photo = new File(path);

        // Example: a 1500-byte photo is shown from its own path; a 50 KB photo with a 1800-byte
        // thumbnail uses the thumbnail; with no thumbnail or a 3000-byte one the result is true.
        if (photo.length() <= 2048) {

            if (updateUri) {
                imageUri = Uri.parse(photo.getPath());
            }

            return false;

        } else {

            if (thumbnail.exists() && thumbnail.length() <= 2048) {

                if (updateUri) {
                    imageUri = Uri.parse(thumbnail.getPath());
                }

                return false;

            } else {

                return true;

            }
        }
    }

    // Writes a downscaled JPEG copy of the image into the thumbnail directory.
    void createThumbnail(String path) {
        // A shared static flag, true while the thumbnail is being written and reset at the end.
        MediaConfig.thumbnailInProgress = true;
        String name = path.substring(path.lastIndexOf("/") + 1);
        File thumbnail = new File(storage.thumbnailDir, name);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding at a power-of-two sample size shrinks the image as it is read.
        options.inSampleSize = computeSampleSize(path);
        options.inPurgeable = true;
        options.inJustDecodeBounds = false;
        if ((sourceBitmap = BitmapFactory.decodeFile(path, options)) != null) {
            Matrix matrix = new Matrix();
            // Scale 1.0 makes createBitmap a same-size copy; all shrinking comes from
            // inSampleSize.
            matrix.postScale(1.0F, 1.0F);
            scaledBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, false);
            try {
                FileOutputStream out = new FileOutputStream(thumbnail);
                // JPEG at quality 40 out of 100.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 40, out);
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Set even when decoding returned null and no file was written.
        thumbnailPath = thumbnail.getPath();
        sourceBitmap = null;
        scaledBitmap = null;
        MediaConfig.thumbnailInProgress = false;
    }

    /**
     * Reads only the dimensions, then doubles scale until width and height divided by it are both
     * below 64; 1000x600 goes 1, 2, 4, 8, 16 and returns 16 (62x37). A file that cannot be decoded
     * reports a width of -1, so the result is 1.
     */
    static int computeSampleSize(String imageFile) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile, options);
        int scale = 1;
        while (options.outWidth / scale >= 64
                || options.outHeight / scale >= 64) {
            scale <<= 1;
        }
        return scale;
    }

    @Override
    public void onItemClick(AdapterView listView, View view, int position, long id) {
        // Items are looked up by display name; ".." resolves to the parent of the current
        // directory, anything else to a child of it.
        String listItem = (String) names.get(position);
        File tempFile;

        if (listItem.equals("..")) {
            tempFile = currentDir.getParentFile();
        } else {
            tempFile = new File(currentDir, listItem);
        }

        // Folders navigate: the dialog's directory and both lists are updated in place, then the
        // dialog is shown again.
        if (tempFile.isDirectory()) {
            storage.setCurrentDir(tempFile);
            currentDir = tempFile;
            loadDirectory(tempFile);
            storage.show();
        } else {
            // Files are toggled by clicking the row's checkbox, so selection goes through the same
            // listener as tapping the box.
            CheckBox chboxFile = (CheckBox) view.findViewById(R.id.file_browse_check_box);
            chboxFile.performClick();
        }
    }
}
