/*
 * When run, logs and encrypts the file at SecureFileManager's current file path. If nothing exists
 * there it shows a short toast instead, using the app context from SecureFileManager.
 */
package qualerex.emailpro.com.service;

import android.widget.Toast;

import java.io.File;

final class EncryptRunnable implements Runnable {

	EncryptRunnable() {
	}

	@Override
	public final void run() {
		File file = new File(SecureFileManager.getFilePath());
		SecureFileManager.writeLog((new StringBuilder("File path is: "))
				.append(SecureFileManager.getFilePath()).toString());
		if (file.exists())
			SecureFileManager.encryptFile(file);
		else
			Toast.makeText(SecureFileManager.getAppContext(),
					"Cannot be encrypted.", Toast.LENGTH_SHORT).show();
	}
}
