/*
 * Keeps crash report files in two folders under the app's storage: a send folder where new reports
 * land, and a sent folder they are moved into. The constructor picks the base path and creates
 * both folders, so every path method depends on it. Callers can list, move or delete these files,
 * and can check for a connected, non-roaming network first.
 */
package errorReport;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

public final class ReportFileManager {
	private final String sendDirName = File.separator + "ErrReport_Send";
	private final String sentDirName = File.separator + "ErrReport_Sent";
	private String basePath = "";

	private String appName = "MyAppName";

	private Context context = null;

	public ReportFileManager(Context context, String appName) {
		this.context = context;
		this.appName = appName;

		// External app storage is used only while it is mounted; otherwise the internal files
		// directory holds both folders.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			basePath = this.context.getExternalFilesDir(null).getAbsolutePath();
		} else {
			basePath = this.context.getFilesDir().getAbsolutePath();
		}

		File dir = new File(getSendDirPath());
		if (!dir.exists())
			dir.mkdir();

		dir = new File(getSentDirPath());
		if (!dir.exists())
			dir.mkdir();
	}

	public final String getAppName() {
		return appName;
	}

	public final String getSendDirPath() {
		return basePath + sendDirName;
	}

	public final File[] listSendFiles() {
		File dir = new File(getSendDirPath());
		return dir.listFiles();
	}

	// Sent reports have their own folder under the base directory, with or without external
	// storage, so deleting them leaves the app's other files alone
	private String getSentDirPath() {
		return basePath + sentDirName;
	}

	private static void deleteFiles(File[] files) {
		for (File f : files) {
			f.delete();
		}
	}

	public final void deleteSendFiles() {
		deleteFiles(listSendFiles());
	}

	public final void deleteSentFiles() {
		File dir = new File(getSentDirPath());
		deleteFiles(dir.listFiles());
	}

	public final boolean isConnectedNotRoaming() {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = connManager.getActiveNetworkInfo();

		// getActiveNetworkInfo returns null when no network is active, which counts as not
		// connected.
		if (ni != null && ni.isConnected()) {
			if (!ni.isRoaming())
				return true;
		}

		return false;
	}

	public final File[] moveToSentDir() {
		File[] files = listSendFiles();
		File[] sf = new File[files.length];

		int i = 0;

		// Each listed file gets one entry in sf, holding its path in the sent folder, so three
		// send files give a three-entry array.
		for (File f1 : files) {
			f1.renameTo(new File(getSentDirPath(), f1.getName()));
			sf[i] = new File(getSentDirPath(), f1.getName());
			i++;
		}

		return sf;
	}
}
