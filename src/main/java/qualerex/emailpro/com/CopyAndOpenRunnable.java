/*
 * Copies a file into the public Downloads directory under a name given by the caller, then opens
 * the copy with one fixed activity that lives in another package. The name is checked first so
 * that its canonical path stays inside Downloads. The viewer is started only while
 * SecureFileManager.isRunning is set; otherwise a USB notice is posted. Every failure path also
 * dismisses the progress dialog.
 */
package qualerex.emailpro.com;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import qualerex.emailpro.com.service.SecureFileManager;

final class CopyAndOpenRunnable implements Runnable {

	MessageActivity activity;
	private final String fileName;
	private final File sourceFile;
	private final ProgressDialog progressDialog;

	CopyAndOpenRunnable(MessageActivity activity, String fileName, File sourceFile, ProgressDialog progressDialog) {

		this.activity = activity;
		this.fileName = fileName;
		this.sourceFile = sourceFile;
		this.progressDialog = progressDialog;
	}

	@Override
	public void run() {

		File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File targetFile = new File(downloadDir, fileName);
		try {
			// Rejects a name such as "../x", whose canonical path leaves Downloads, before any
			// stream is opened.
			if (!isInsideDir(downloadDir, targetFile)) {
				throw new IOException("Invalid file name: " + fileName);
			}
			InputStream in = new FileInputStream(sourceFile);
			OutputStream out = new FileOutputStream(targetFile);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			// Both streams are closed before the viewer launches, so the copy is complete when
			// another app reads it.
			in.close();
			out.close();
			progressDialog.dismiss();
			Intent newIntent = new Intent(Intent.ACTION_VIEW);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			newIntent.setDataAndType(Uri.fromFile(targetFile), null);
			if (SecureFileManager.isRunning) {

				// The explicit component means only this activity can receive the intent. If it is
				// not installed, startActivityForResult throws ActivityNotFoundException, which is
				// handled below.
				newIntent.setComponent(new ComponentName("qualerex.pro2.com", "qualerex.pro2.com.OTGVault"));
				activity.startActivityForResult(newIntent, 70, null);
				SecureFileManager.resetDevice();
				SecureFileManager.closeDevice();
			} else {
				activity.runOnUiThread(new UsbNotDetectedRunnable());
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			progressDialog.dismiss();
		} catch (IOException e) {
			e.printStackTrace();
			progressDialog.dismiss();
		} catch (ActivityNotFoundException e) {

			// This catch must come before catch (Exception) because ActivityNotFoundException is a
			// RuntimeException. The dialog is built here but shown through runOnUiThread, which
			// also dismisses the progress dialog first.
			AlertDialog.Builder pkgDialog = new AlertDialog.Builder(MessageActivity.appContext);
			pkgDialog.setTitle(R.string.install_qualerex_apps);
			pkgDialog.setNegativeButton(R.string.not_now, null);
			pkgDialog.setPositiveButton(R.string.go_to_play_store, new GoToPlayStoreListener(this));
			activity.runOnUiThread(new ShowDialogRunnable(progressDialog, pkgDialog));

		} catch (Exception e) {
			e.printStackTrace();
			progressDialog.dismiss();
		}

	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The trailing separator
	 * added to the base stops a sibling such as ".../Download2/f" from matching the prefix
	 * ".../Download".
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException {

		String base = baseDir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
}
