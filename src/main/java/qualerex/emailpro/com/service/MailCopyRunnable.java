/*
 * Copies one file into two per-message folders, Outbox/<email>/<digits> and Sent/<email>/<digits>.
 * The folder paths come from the owning MailSender's context, email and timestamp at the moment
 * run is called.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.cache.MailStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a file into the outbox and sent folders
 * 
 */
final class MailCopyRunnable implements Runnable {
	private final File sourceFile;
	private final String fileName;
	private MailSender owner;

	MailCopyRunnable(MailSender owner, File sourceFile, String fileName) {
		this.owner = owner;
		this.sourceFile = sourceFile;
		this.fileName = fileName;
	}

	@Override
	public final void run() {
		try {
			// Each 1 KB chunk is written to both outputs, so the two copies stay byte-for-byte
			// identical.
			byte[] buffer = new byte[1024];
			InputStream is = new FileInputStream(sourceFile);
			File outboxFolder = new File(MailStorage.getExternalFile(owner.context, "Outbox" + File.separator + owner.email),
					owner.timestamp.replaceAll("[^0-9]", ""));
			File sentFolder = new File(MailStorage.getExternalFile(owner.context, "Sent" + File.separator + owner.email),
					owner.timestamp.replaceAll("[^0-9]", ""));
			// mkdirs also creates missing parents. Its return value is not checked.
			if (!outboxFolder.exists()) {
				outboxFolder.mkdirs();
			}
			if (!sentFolder.exists()) {
				sentFolder.mkdirs();
			}

			// Opening with append false overwrites any existing file of the same name.
			OutputStream os = new FileOutputStream(new File(outboxFolder, fileName), false);
	
			OutputStream os2 = new FileOutputStream(new File(sentFolder, fileName), false);

			int bytesRead = -1;
			while ((bytesRead = is.read(buffer)) != -1) {
				os2.write(buffer, 0, bytesRead);
				os.write(buffer, 0, bytesRead);
			}
			os2.flush();
			os2.close();
			os.flush();
			os.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception exx) {
			exx.printStackTrace();
		}
	}
}
