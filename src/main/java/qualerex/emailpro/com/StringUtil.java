/*
 * Groups static helpers with one instance callback. The helpers cover JavaMail access (opening a
 * folder and extracting body text from nested MIME parts), crash-report data for ACRA (a cached
 * per-install UUID, device, thread, storage and network details, and a report-to-JSON conversion),
 * and string utilities. The instance side implements FileSelectedListener and adds chosen files to
 * the ComposeMail passed to the constructor. openFolder and getTextContent rethrow checked
 * exceptions unwrapped through sneakyThrow.
 */
package qualerex.emailpro.com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Folder;
import javax.mail.FolderClosedException;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Store;
import javax.mail.internet.MimeUtility;

import org.acra.ACRA;
import org.acra.ReportField;
import org.json.JSONException;
import org.json.JSONObject;

import qualerex.emailpro.com.interfaces.MailAccount;
import qualerex.emailpro.com.service.FileSelectedListener;

public final class StringUtil implements FileSelectedListener {

    /**
     * Owner of the attachments list, attachmentMap and adapter that onFilesSelected changes.
     */
    private ComposeMail composeMail;

    public static int fetchSequence = 0;

    StringUtil(ComposeMail composeMail) {
        this.composeMail = composeMail;
    }

    /**
     * Encodes the platform-default bytes of s. NO_PADDING drops the '=' fill, but without NO_WRAP
     * Android still wraps long output and ends it with a newline, so "ab" yields "YWI" plus a
     * newline.
     */
    public static String base64Encode(String s) {

        byte[] data = Base64.encode(s.getBytes(), Base64.NO_PADDING);

        return new String(data, Charset.forName("UTF-8"));
    }

    /**
     * Returns the named folder opened read-write, or read-only if the read-write open throws
     * MessagingException. A null folder, or a failed read-only retry, is rethrown as is through
     * sneakyThrow, so callers can receive checked exceptions this method does not declare.
     */
    public static Folder openFolder(Store store, String folderName) {

        Folder folder;

        try {
            folder = store.getDefaultFolder().getFolder(folderName);
            if (folder == null) {
                throw new Exception("Invalid folder");
            }
            try {
                folder.open(Folder.READ_WRITE);
            } catch (MessagingException e) {

                folder.open(Folder.READ_ONLY);
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }

        return folder;
    }

    /**
     * Shows a long toast from a string resource id. A RuntimeException, such as one from calling
     * on a thread without a Looper, is logged instead of thrown.
     */
    public static void showToast(final Context context, final int message) {

        try {
            Toast toast = Toast.makeText(context, message,
                    Toast.LENGTH_LONG);
            toast.show();
        } catch (RuntimeException e1) {
            Log.e(ACRA.LOG_TAG, "Could not send crash Toast", e1);
        }
    }

    /**
     * Draws an opaque circle on a transparent ARGB_8888 canvas, then uses SRC_IN to keep the
     * source only where the circle has pixels. The radius is half the width, so a 100x60 bitmap
     * gets a radius-50 circle centred at (50,30), cut off at the top and bottom.
     */
    public static Bitmap toCircleBitmap(Bitmap bitmap) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, width, height);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(width / 2, height / 2, width / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, null, rect, paint);

        return output;
    }

    /**
     * Free bytes on the data partition, computed as block size times available blocks. Both are
     * held as long, so 4096 * 1,000,000 = 4,096,000,000 does not overflow an int.
     */
    public static long getAvailableStorageSize() {

        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return blockSize * availableBlocks;
    }

    /**
     * Returns null when the telephony lookup throws any RuntimeException, including a
     * SecurityException for a missing permission or a NullPointerException from a null service.
     */
    public static String getDeviceId(Context context) {

        String deviceId = null;
        try {
            deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (RuntimeException e) {
            Log.w(ACRA.LOG_TAG, "Couldn't retrieve DeviceId for : " + context.getPackageName(), e);
            deviceId = null;
        }
        return deviceId;
    }

    /**
     * Process-wide cache for getInstallationId. It stays null after a failed read, so the next
     * call tries again.
     */
    private static String installationId;

    /**
     * On first success, writes a random UUID to ACRA-INSTALLATION in the files directory if that
     * file is absent, then reads the file back, so the id survives restarts. A failure returns a
     * fixed message and is not cached. synchronized stops two threads from creating the file at
     * once.
     */
    public static synchronized String getInstallationId(Context context) {

        if (installationId == null) {

            File installation = new File(context.getFilesDir(), "ACRA-INSTALLATION");
            try {
                if (!installation.exists()) {

                    FileOutputStream out = null;
                    out = new FileOutputStream(installation);
                    try {
                        out.write(UUID.randomUUID().toString().getBytes());
                    } finally {
                        out.close();
                    }
                }
                installationId = readFileText(installation);
            } catch (IOException e) {
                Log.w(ACRA.LOG_TAG, "Couldn't retrieve InstallationId for " + context.getPackageName(), e);
                return "Couldn't retrieve InstallationId";
            } catch (RuntimeException e) {
                Log.w(ACRA.LOG_TAG, "Couldn't retrieve InstallationId for " + context.getPackageName(), e);
                return "Couldn't retrieve InstallationId";
            }
        }

        return installationId;
    }

    /**
     * Writes id, name, priority and, when present, the thread group name, one per line. A null
     * thread gives a note about a silent exception.
     */
    public static String describeThread(Thread thread) {

        final StringBuilder result = new StringBuilder();
        if (thread != null) {
            result.append("id=").append(thread.getId()).append("\n");
            result.append("name=").append(thread.getName()).append("\n");
            result.append("priority=").append(thread.getPriority()).append("\n");
            if (thread.getThreadGroup() != null) {
                result.append("groupName=").append(thread.getThreadGroup().getName()).append("\n");
            }
        } else {
            result.append("No broken thread, this might be a silent exception.");
        }

        return result.toString();
    }

    /**
     * Reads the static field Context.DROPBOX_SERVICE by reflection with a null receiver. getField
     * throws NoSuchFieldException when the field is absent.
     */
    public static String getDropboxServiceName() throws IllegalAccessException, NoSuchFieldException {

        final String DROPBOX_SERVICE_KEY = "DROPBOX_SERVICE";
        final Field dropbox;
        String name = null;
        dropbox = Context.class.getField(DROPBOX_SERVICE_KEY);

        if (dropbox != null) {
            final Object result = dropbox.get(null);
            if (result != null) name = (String) result;
        }
        return name;
    }

    /**
     * Converts each report field to a JSON entry, with values passed through parseValue. Key-value
     * fields are read line by line: "a.b=1" becomes {"a":{"b":1}}, "x=TRUE" becomes {"x":true},
     * and a line with no '=' after its first character maps to true. A JSONException is rethrown
     * wrapped, naming the key.
     */
    public static JSONObject buildReportJson(org.acra.collector.CrashReportData report) throws org.acra.util.JSONReportBuilder.JSONReportException {

        final JSONObject reportJson = new JSONObject();

        for (ReportField key : (Set<ReportField>) report.keySet()) {
            try {

                if (key.containsKeyValuePairs()) {

                    final JSONObject subReportJson = new JSONObject();
                    String string = report.getProperty(key);
                    final BufferedReader reader = new BufferedReader(new StringReader(string), 1024);
                    String line = null;
                    String[] tokens;
                    try {
                        while ((line = reader.readLine()) != null) {

                            final int equalPos = line.indexOf('=');
                            // Because the test is equalPos > 0, a line such as "=x" goes to the
                            // else branch and is stored as key "=x" with value true.
                            if (equalPos > 0) {
                                String value = line.substring(equalPos + 1).trim();
                                final String strKey = line.substring(0, equalPos).trim();
                                final Object objectValue = parseValue(value.trim());
                                final Object objectValueWithoutNextLine;
                                if (objectValue instanceof String) {
                                    // Turns each literal backslash-n pair into a real newline.
                                    objectValueWithoutNextLine = ((String) objectValue).replaceAll("\\\\n",
                                            "\n");
                                } else {
                                    objectValueWithoutNextLine = objectValue;
                                }

                                // dotted keys become nested objects
                                tokens = strKey.split("\\.");
                                if (tokens.length > 1) {
                                    putNested(subReportJson, tokens, objectValueWithoutNextLine);
                                } else {

                                    // accumulate turns a repeated key into an array, so "k=1"
                                    // twice yields {"k":[1,1]}.
                                    subReportJson.accumulate(strKey, objectValueWithoutNextLine);
                                }
                            } else {

                                if (line != null) {
                                    subReportJson.put(line.trim(), true);
                                }
                            }
                        }
                    } catch (final IOException e) {
                        Log.e(ACRA.LOG_TAG, "Error while converting " + key.name() + " to JSON.", e);
                    }
                    reportJson.accumulate(key.name(), subReportJson);
                } else {

                    reportJson.accumulate(key.name(), parseValue(report.getProperty(key)));
                }

            } catch (final JSONException e) {
                throw new org.acra.util.JSONReportBuilder.JSONReportException("Could not create JSON object for key " + key,
                        e);
            }
        }

        return reportJson;
    }

    /**
     * Walks every token but the last, reusing or creating an object at each step, then accumulates
     * the value under the last token; ["a","b","c"] with 5 gives {"a":{"b":{"c":5}}}. If a step
     * already holds a non-object, as after "a=1" then "a.b=2", getJSONObject throws JSONException.
     */
    private static void putNested(JSONObject json, final String[] tokens, final Object value)
            throws JSONException {

        for (int i = 0; i < tokens.length; i++) {
            final String token = tokens[i];
            if (i < tokens.length - 1) {

                JSONObject nestedJson;
                if (json.isNull(token)) {
                    nestedJson = new JSONObject();
                    json.accumulate(token, nestedJson);
                } else {
                    nestedJson = json.getJSONObject(token);
                }
                json = nestedJson;
            } else {

                json.accumulate(token, value);
            }
        }
    }

    /**
     * Reads the whole file into one array sized from its length and decodes it with the platform
     * default charset.
     */
    private static String readFileText(File file) throws IOException {

        RandomAccessFile f = new RandomAccessFile(file, "r");
        byte[] bytes = new byte[(int) f.length()];
        try {
            f.readFully(bytes);
        } finally {
            f.close();
        }
        return new String(bytes);
    }

    /**
     * Returns a fixed message string rather than null when the files directory is unavailable.
     */
    public static String getFilesPath(Context context) {

        final File fileDir = context.getFilesDir();
        String message = null;
        if (fileDir != null) {
            message = fileDir.getAbsolutePath();
        } else {
            message = "Couldn't retrieve ApplicationFilePath";
            Log.w(ACRA.LOG_TAG, "Couldn't retrieve ApplicationFilePath for : " + context.getPackageName());
        }

        return message;
    }

    public static long getTotalStorageSize() {

        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return blockSize * totalBlocks;
    }

    /**
     * Lists every non-loopback address of every interface, one per line with no trailing newline,
     * so addresses a and b give "a\nb". Only getNetworkInterfaces throws SocketException here, so
     * that case returns an empty string.
     */
    public static String getIpAddresses() {

        final StringBuilder builder = new StringBuilder();
        try {
            final Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            boolean firstInterface = true;
            while (en.hasMoreElements()) {
                final NetworkInterface intf = en.nextElement();
                final Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    final InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (!firstInterface) {
                            builder.append('\n');
                        }
                        builder.append(inetAddress.getHostAddress().toString());
                        firstInterface = false;
                    }
                }
            }
        } catch (final SocketException e) {
            Log.w(ACRA.LOG_TAG, e.toString());
        }

        return builder.toString();
    }

    /**
     * Reads Build.VERSION.SDK_INT by reflection. Any of the four reflection failures falls back to
     * parsing the older string field Build.VERSION.SDK.
     */
    public static int getSdkVersion() {

        int sdkVers;

        try {
            Field sdkInt = android.os.Build.VERSION.class.getField("SDK_INT");
            sdkVers = sdkInt.getInt(null);
        } catch (SecurityException e) {
            sdkVers = Integer.parseInt(Build.VERSION.SDK);
        } catch (NoSuchFieldException e) {
            sdkVers = Integer.parseInt(Build.VERSION.SDK);
        } catch (IllegalArgumentException e) {
            sdkVers = Integer.parseInt(Build.VERSION.SDK);
        } catch (IllegalAccessException e) {
            sdkVers = Integer.parseInt(Build.VERSION.SDK);
        }

        return sdkVers;
    }

    /**
     * Cleans a comma list in four passes. It strips leading commas, drops trailing ", " two
     * characters at a time, collapses runs of commas, and, if strict is set, cuts at the last
     * comma when the trimmed text ends with one. ",,a,,b, ," becomes "a,b, " and, with strict,
     * "a,b"; an empty string comes back unchanged.
     */
    public static String trimCommas(String str, boolean strict) {

        while (str.trim().startsWith(",")) {
            // Removes the first comma, which is the leading one because the trimmed text starts
            // with it.
            str = str.replaceFirst("\\Q,\\E", "");
        }

        while (str.trim().endsWith(", ,")) {
            try {
                str = str.substring(0, str.length() - 2);
            } catch (final IndexOutOfBoundsException e) {
                return str;
            }
        }

        // Loops because one replace pass turns ",,," only into ",,".
        while (str.trim().contains(",,")) {
            str = str.replace(",,", ",");
        }

        if (strict && str.trim().endsWith(",")) {
            str = str.substring(0, str.lastIndexOf(","));
        }

        return str;
    }

    /**
     * Maps "true"/"false" in any case to Boolean, and text matching the number pattern to a Number
     * parsed with US grouping; anything else stays a String. "1,234" gives 1234, "1.5" gives 1.5
     * and "0" gives 0. "007", "1.50" and "-3" stay strings, because the pattern needs a nonzero
     * leading digit, a fraction ending in a nonzero digit and no sign.
     */
    private static Object parseValue(final String value) {

        Object returnValue = value;

        if (value.equalsIgnoreCase("true")) {
            returnValue = true;
            return returnValue;

        } else if (value.equalsIgnoreCase("false")) {
            returnValue = false;
            return returnValue;
        }

        final String regExpression = "(?:^|\\s)([1-9](?:\\d*|(?:\\d{0,2})(?:,\\d{3})*)(?:\\.\\d*[1-9])?|0?\\.\\d*[1-9]|0)(?:\\s|$)";
        final Pattern pattern = Pattern.compile(regExpression);
        final Matcher matcher = pattern.matcher(value);
        if (matcher.matches()) {
            final NumberFormat nf = NumberFormat.getInstance(Locale.US);
            try {
                returnValue = nf.parse(value);
            } catch (ParseException e) {
                // not a number; the string is kept
            }
        }

        return returnValue;
    }

    /**
     * True when any character of the bracket class occurs, as in "a@b" or "a;b". "a-b" and "a.b"
     * give false.
     */
    public static boolean hasSpecialChars(String string) {

        final String regex = "[(?~!#@*$+%{}<>\\[\\]|\"^:;\\\\)]";

        final Pattern pattern = Pattern.compile(regex);
        final Matcher matcher = pattern.matcher(string);

        return matcher.find();
    }

    /**
     * Finds body text depth-first, and a null account is allowed. A text part returns its String
     * content, and an HTML part also sets the account's content type to "Multipart". In
     * multipart/alternative, the first text/plain result is kept as a fallback, the first non-null
     * text/html result wins, and any other subpart ends the scan with its own result. Other
     * multipart types return their parts' first non-null result; other types give null.
     */
    public static String getTextContent(Part p, MailAccount account) throws FolderClosedException,
            MessageRemovedException {

        // other mail and I/O errors are rethrown unchanged
        try {
            if (p.isMimeType("text/*")) {
                String s = (String) p.getContent();
                if (p.isMimeType("text/html")) {
                    if (account != null) {
                        account.setContentType("Multipart");
                    }
                }
                return s;
            }

            if (p.isMimeType("multipart/alternative")) {

                if (account != null) {
                    account.setContentType("Multipart");
                }
                Multipart mp = (Multipart) p.getContent();
                String text = null;

                for (int i = 0; i < mp.getCount(); i++) {
                    Part bp = mp.getBodyPart(i);
                    if (bp.isMimeType("text/plain")) {
                        if (text == null)
                            text = getTextContent(bp, account);
                        continue;
                    } else if (bp.isMimeType("text/html")) {
                        String s = getTextContent(bp, account);
                        if (s != null)
                            return s;
                    } else {
                        return getTextContent(bp, account);
                    }
                }
                return text;
            } else if (p.isMimeType("multipart/*")) {
                Multipart mp = (Multipart) p.getContent();
                for (int i = 0; i < mp.getCount(); i++) {
                    String s = getTextContent(mp.getBodyPart(i), account);
                    if (s != null)
                        return s;
                }
            }

            return null;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Adds each selected File as a one-entry map from name to file and refreshes the adapter after
     * each one. While the list is empty the key is the MIME-decoded name, or the raw name if
     * decoding throws. Once the list has entries, a file whose raw name is already a key is
     * skipped, so a.txt, b.txt, a.txt into an empty list adds two entries.
     */
    @Override
    public void onFilesSelected(ArrayList arrayList) {

        Boolean isFileExist = false;

        for (int i = 0; i < arrayList.size(); i++) {

            File temp = (File) arrayList.get(i);

            if (!composeMail.attachments.isEmpty()) {

                isFileExist = false;
                for (int k = 0; k < composeMail.attachments.size(); k++) {

                    if (composeMail.attachments.get(k).containsKey(temp.getName())) {

                        isFileExist = true;
                        break;
                    }
                }
                if (!isFileExist) {

                    // attachmentMap is replaced, not reused, so each entry gets its own map and
                    // the field ends up pointing at the last one added.
                    composeMail.attachmentMap = new HashMap<>();
                    composeMail.attachmentMap.put(temp.getName(), temp);
                    composeMail.attachments.add(composeMail.attachmentMap);
                }
            } else {
                composeMail.attachmentMap = new HashMap<>();
                String name;
                name = temp.getName();
                try {
                    name = MimeUtility.decodeText(temp.getName());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                composeMail.attachmentMap.put(name, temp);
                composeMail.attachments.add(composeMail.attachmentMap);
            }

            composeMail.attachmentAdapter.notifyDataSetChanged();

        }


        Log.v(composeMail.logTag, "File selected done");

    }

    /**
     * Type erasure makes the cast to T unchecked, so any Throwable, checked or not, is thrown
     * unwrapped. The RuntimeException return type lets callers write throw sneakyThrow(th).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
