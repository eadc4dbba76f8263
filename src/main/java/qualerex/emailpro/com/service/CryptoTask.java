/*
 * Encrypts or decrypts a list of files off the UI thread behind a horizontal progress dialog that
 * cannot be cancelled. Callers construct it with the activity, the files and the progress maximum,
 * then call setEncrypting or setDecryptParams and the other setters, then execute it. onPreExecute
 * creates the shared static dialog, processFiles advances it by one per file, and onPostExecute
 * dismisses it. On success with a MessageActivity context it restarts MessageActivity with the
 * message details and collected attachment names. On failure it shows an error alert; otherwise it
 * reports status 2005 or 2004 to the listener.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.MessageActivity;
import qualerex.emailpro.com.R;
import qualerex.emailpro.com.cache.MailStorage;
import qualerex.emailpro.com.interfaces.AccountListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class CryptoTask extends AsyncTask {

	/**
	 * Static: created in onPreExecute, incremented from the worker thread in processFiles, and
	 * dismissed in onPostExecute of the same run.
	 */
	private static ProgressDialog progressDialog;
	private AccountListener listener;
	private Activity activity;
	private Context context;
	/**
	 * Starts false, so a task that never gets setEncrypting decrypts.
	 */
	private Boolean encrypt;
	private String userName;
	private String folderName;
	private String subject;
	private String envelopeDate;
	private String sender;
	private String currentFolder;
	private String originalMessage;
	private String filteredAccount;
	/**
	 * Rebuilt at the start of processFiles and read in onPostExecute; stays null until the task
	 * has run.
	 */
	private StringBuilder attachments;
	private int rowid;
	private int sortType;
	private boolean viewOnly;
	/**
	 * Becomes the bar maximum; the plural word in the label is chosen from files.size() instead.
	 */
	private int maxProgress;
	private boolean refreshOnly;
	private ArrayList rowidList;
	private List files;

	public CryptoTask(Activity activity, AccountListener listener,
			int maxProgress, List files) {
		encrypt = Boolean.valueOf(false);
		refreshOnly = false;
		this.files = new ArrayList();
		rowidList = new ArrayList();
		this.files = files;
		this.activity = activity;
		context = activity;
		this.listener = listener;
		this.maxProgress = maxProgress;
	}

	@Override
	protected final Object doInBackground(Object params[]) {
		return processFiles();
	}

	@Override
	protected final void onPostExecute(Object result) {
		// processFiles always returns a Boolean, so this cast holds for every run.
		Boolean success = (Boolean) result;
		super.onPostExecute(success);
		progressDialog.dismiss();
		SecureFileManager.writeLog((new StringBuilder("Intent to: "))
				.append(context.getClass().getSimpleName()).toString());
		SecureFileManager.writeLog((new StringBuilder("Attachments: "))
				.append(attachments.toString()).toString());
		// The context is matched by simple class name, so only an activity class named
		// MessageActivity triggers the restart, whether the run encrypted or decrypted.
		if (success.booleanValue()
				&& context.getClass().getSimpleName()
						.equals("MessageActivity")) {
			Intent intent = new Intent(context, MessageActivity.class);
			// The two extras are empty strings; the receiving screen can only test whether the key
			// is present.
			if (viewOnly)
				intent.putExtra("ViewOnly", "");
			else
				intent.putExtra("FullyDecrypt", "");
			intent.putExtra("FolderName", folderName);
			intent.putExtra("UserName", userName);
			intent.putExtra("EnvelopeDate", envelopeDate);
			intent.putExtra("Subject", subject);
			intent.putExtra("IsDecrypted", "");
			intent.putExtra("CurrentFolder", currentFolder);
			intent.putExtra("OriginalMessage", originalMessage);
			intent.putExtra("Rowid", rowid);
			intent.putExtra("Sender", sender);
			intent.putExtra("Attachments", attachments.toString());
			intent.putExtra("FilteredAccount", filteredAccount);
			intent.putExtra("SortType", sortType);
			intent.putExtra("RowidList", rowidList);
			// CLEAR_TOP brings an existing MessageActivity in the back stack to the front, and the
			// current activity is finished right after the start.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.startActivity(intent);
			activity.finish();
		} else if (!success.booleanValue()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					context);
			builder.setIconAttribute(android.R.attr.alertDialogIcon);
			builder.setTitle(R.string.encryption_error);
			builder.setNeutralButton(R.string.ok, null);
			builder.show();
		}else if(refreshOnly) {
			listener.onStatusChanged(2005, "", 0);
		} else {
			listener.onStatusChanged(2004, "", 0);
		}
	}

	@Override
	protected final void onProgressUpdate(Object values[]) {
		String progress[] = (String[]) values;
		super.onProgressUpdate(progress);
		// The first progress value arrives as a string and is parsed as the absolute bar position.
		progressDialog.setProgress(Integer.parseInt(progress[0]));
	}

	public final void setRefreshOnly(boolean refreshOnly) {
		this.refreshOnly = refreshOnly;
	}

	public final void setEncrypting() {
		SecureFileManager.writeLog("Encrypting in emailproservice");
		encrypt = Boolean.valueOf(true);
	}

	public final void setDecryptParams(String userName, String folderName, String subject,
			String envelopeDate, String sender) {
		encrypt = Boolean.valueOf(false);
		this.userName = userName;
		this.folderName = folderName;
		this.subject = subject;
		this.envelopeDate = envelopeDate;
		this.sender = sender;
		SecureFileManager.writeLog((new StringBuilder(
				"Decrypting in emailproservice: ")).append(envelopeDate).toString());
	}

	public final void setRowidList(ArrayList rowidList, int rowid) {
		this.rowidList = rowidList;
		this.rowid = rowid;
	}

	public final void setFolderInfo(String currentFolder, String filteredAccount, int sortType) {
		this.currentFolder = currentFolder;
		this.filteredAccount = filteredAccount;
		this.sortType = sortType;
	}

	public final void setOriginalMessage(String originalMessage) {
		this.originalMessage = originalMessage;
	}

	public final void setViewOnly(boolean viewOnly) {
		this.viewOnly = viewOnly;
	}

	/**
	 * Returns false only when an encryption fails, and stops at that file. Decryption errors are
	 * printed and the file is still counted, so the decrypt branch always returns true.
	 */
	private Boolean processFiles() {
		attachments = new StringBuilder();
		SecureFileManager.writeLog((new StringBuilder(
				"emailproservice size: ")).append(files.size()).toString());
		if (encrypt.booleanValue()) {
			for (int i = 0; i < files.size(); i++)
				if (SecureFileManager.encryptFile((File) files.get(i)))
					progressDialog.incrementProgressBy(1);
				else
					return Boolean.valueOf(false);

		} else {
			for (int j = 0; j < files.size(); j++) {
				File file = (File) files.get(j);
				String fileName = file.getName();
				try {
					// Pending state in SecureFileManager is cleared before each file is decrypted.
					SecureFileManager.clearPending();
					SecureFileManager.decryptFile((File) files.get(j));
					String baseName;
					File sourceFile;
					FileInputStream input;
					FileOutputStream output;
					File targetFile;
					File targetDir;
					SecureFileManager.writeLog((new StringBuilder(
							"View? ")).append(viewOnly).toString());
					// In view-only mode nothing is copied; the file only adds its name to the
					// attachment list.
					if (!viewOnly) {
						// Drops the last extension, e.g. "report.pdf.secpro" gives "report.pdf".
						baseName = fileName.substring(0, fileName.lastIndexOf("."));
						// For Sent and Outbox the source lies in the target directory, so source
						// and target are the same file. Other folders copy from
						// Encrypted/<user>/<date digits> into Decrypted/<user>/<date digits>.
						if (folderName.equalsIgnoreCase("Sent")
								|| folderName.equalsIgnoreCase("Outbox")) {
							// Only the digits of the envelope date name the directory, e.g. "ab-12
							// 3" gives "123".
							targetDir = new File(MailStorage.getExternalFile(context, (new StringBuilder(String.valueOf(folderName))).append(File.separator).append(userName).toString()), envelopeDate.replaceAll("[^0-9]", ""));
							sourceFile = new File(targetDir, baseName);
						} else {
							targetDir = new File(MailStorage.getExternalFile(context, (new StringBuilder(String.valueOf("Decrypted"))).append(File.separator).append(userName).toString()), envelopeDate.replaceAll("[^0-9]", ""));
							sourceFile = new File(MailStorage.getExternalFile(context, (new StringBuilder("Encrypted")).append(File.separator).append(userName).append(File.separator).append(envelopeDate.replaceAll("[^0-9]", "")).toString()), baseName);
						}
						if (!targetDir.exists())
							targetDir.mkdirs();
						SecureFileManager.writeLog((new StringBuilder(
								"File name: ")).append(sourceFile.getAbsolutePath())
								.toString());
						targetFile = new File(targetDir, baseName);
						// File.equals compares paths, so the copy is skipped when both resolve to
						// the same path.
						if (!targetFile.equals(sourceFile)) {
							input = new FileInputStream(sourceFile);
							output = new FileOutputStream(targetFile);
							// Copies in 2048-byte chunks until read returns -1.
							byte buffer[] = new byte[2048];
							do {
								int read = input.read(buffer);
								if (read == -1)
									break;
								output.write(buffer, 0, read);
							} while (true);
							input.close();
							output.close();
						} else {
							SecureFileManager
									.writeLog((new StringBuilder(
											String.valueOf(sourceFile.getName())))
											.append(" no need to create")
											.toString());
						}
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				// Counted even when decryption or the copy threw, so the bar still reaches the
				// file count.
				progressDialog.incrementProgressBy(1);
				// Every file except Envelope.txt.secpro adds its name, without the last extension,
				// plus ";". For example, "a.pdf.secpro" then "b.png.secpro" give "a.pdf;b.png;".
				if (!fileName.equals("Envelope.txt.secpro")) {
					attachments.append(fileName.substring(0, fileName.lastIndexOf(".")));
					attachments.append(";");
				}
			}

		}
		return Boolean.valueOf(true);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(R.string.project_title);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(maxProgress);
		final String fileWord = context.getResources().getQuantityString(
				R.plurals.file_plural, files.size());
		// ProgressDialog formats the label with progress and max. "%1d" and "%2d" are minimum
		// widths, not positions, so progress 2 of 5 with the word "files" reads "2/ 5files".
		final String numberFormat = (new StringBuilder("%1d/%2d")).append(fileWord)
				.toString();
		progressDialog.setProgressNumberFormat(numberFormat);
		// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
}
