/*
 * Public static values shared across the app: a label prefix, two mutable flags that start false,
 * and a fixed list of video file extensions.
 */
package qualerex.emailpro.com.cache;

import android.os.Environment;

import java.util.Arrays;
import java.util.List;

public final class MediaConfig
{
    static {
        // Result is not used.
        Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String aboutPrefix = "About ";
    public static boolean active = false;
    public static boolean thumbnailInProgress = false;
        
    /**
     * Entries are lower case with no dot, so a match needs the extension in that form.
     */
    public static final List videoExtensions = Arrays.asList("rm", "rmvb", "mkv", "flv", "3g2", "3gp", "asf", "asx", "m4v", "vob", "mov", "mp4", "mpg", "swf", "wmv");
}
