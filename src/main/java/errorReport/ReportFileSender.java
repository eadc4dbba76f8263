package errorReport;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;

/**
 * Writes each report to a timestamped log in the send folder, zips it, then removes the plain log.
 */
public final class ReportFileSender implements ReportSender {
	private Context context = null;
	private ReportFileManager fileManager;

	public ReportFileSender(Context context, String appName) {
		this.context = context;
		fileManager = new ReportFileManager(this.context, appName);
	}

	@Override
	public final void send(CrashReportData report) {
		LogRecord lr = new LogRecord(Level.ALL, "");
		lr.setMessage(report.toString());
		// Hyphens in the time part keep colons out of the file name; the leading space separates
		// it from appName. Milliseconds keep two reports of one second apart.
		SimpleDateFormat df = new SimpleDateFormat(" yyyy-MM-dd HH-mm-ss-SSS");
		String logFileName = fileManager.getSendDirPath() + File.separator + fileManager.getAppName() + df.format(new Date());
		FileHandler fh = null;

		try {
			// Limit is 256 * 1024 = 262144 bytes with one file in append mode, so reports in the
			// same millisecond share a file.
			fh = new FileHandler(logFileName, 256 * 1024, 1, true);
			fh.setFormatter(new SimpleFormatter());
			fh.publish(lr);
		} catch (Exception e) {
			Log.e("IOErrorFileInfo", "FileHandler exception: ", e);
		} finally {
			// Closing releases the log file before it is read for zipping.
			if (fh != null)
				fh.close();
		}

		try {
			zipReport(logFileName);
		} catch (IOException e) {
			Log.e("IOErrorFileInfo", "ZipFile exception: ", e);
		}

		// The plain log is removed whether or not zipping succeeded.
		new File(logFileName).delete();
	}

	// Packs the log file into "<fileName>.report" as a single zip entry
	private static void zipReport(String fileName) throws IOException {
		String zipFileName = fileName + ".report";
		ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName)));

		int buffersize = 10240;

		try {
			byte data[] = new byte[buffersize];

			FileInputStream fis = new FileInputStream(fileName);
			BufferedInputStream fileInputStream = new BufferedInputStream(fis, buffersize);

			try {
				// Only the part after the last '/' is used, so the entry has no folder path.
				ZipEntry entry = new ZipEntry(fileName.substring(fileName.lastIndexOf("/") + 1));
				zipOutputStream.putNextEntry(entry);

				int count;
				while ((count = fileInputStream.read(data, 0, buffersize)) != -1)
					zipOutputStream.write(data, 0, count);
			} finally {
				fileInputStream.close();
			}
		} finally {
			zipOutputStream.close();
		}
	}
}
