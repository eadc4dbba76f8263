/*
 * Holds static state for a device obtained from UsbMonitor, and uses it to decrypt the file at
 * filePath and to encrypt files for composing. setAppContext must be called before openDevice, and
 * setPassword and setFilePath before the crypto methods, which read all of these from shared
 * static fields. Both directions build a 32-byte key from the password, set a driver mode, and
 * stream the file block by block through sendBlock and receiveBlock. Decryption writes beside the
 * source without its last extension and deletes the source. Encryption writes "<name>.secpro"
 * under Compose and records the result in pendingFiles.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.ComposeMail;
import qualerex.emailpro.com.InboxList;
import qualerex.emailpro.com.MessageActivity;
import qualerex.emailpro.com.R;
import qualerex.emailpro.com.cache.MailStorage;
import device.DeviceState;
import secure.disk.DiskVolume;
import app.usb.UsbMonitor;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

/**
 * deal with encryption and decryption tasks
 *
 */
public final class SecureFileManager {
	/**
	 * All three stay null until openDevice or setUsbDevice runs. Methods that use them throw if
	 * called earlier.
	 */
	private static DeviceState cipherDevice;
	private static DiskVolume cryptoDevice;
	private static UsbMonitor usbDevice;

	/**
	 * Re-read from the driver at each encrypt or decrypt, and used to size the block buffer.
	 */
	private static int blockSize;
	
	public static boolean isRunning;
	private static String filePath;

	private static Context appContext;
	private static String password;
	
	/**
	 * Each successful encryptFile appends its output here. setPendingFiles replaces the whole
	 * list.
	 */
	private static List pendingFiles = new ArrayList();
	
	private static boolean fileReady = true;
	
	private static Thread workerThread;
	
	public static void closeDevice() {
		// isRunning is cleared first, so isActive reports false even if stopping the monitor
		// throws. That exception is ignored.
		isRunning = false;
		
		try {
			usbDevice.stop();
			usbDevice.release();
		} catch (Exception ex) {
		}
	}

	public static void detachListener() {
		usbDevice.handleStatusIntent(null);
	}

	public static void openDevice() {
		cryptoDevice = UsbMonitor.getDiskVolume();
		UsbMonitor.getNotificationService();
		cipherDevice = UsbMonitor.getDeviceState();
		isRunning = true;

		InboxList.loadFirmwareVersion();		
		
		// The refresh target is chosen by the simple class name of appContext. Any other context
		// gets no refresh.
		if (appContext.getClass().getSimpleName().equalsIgnoreCase("ComposeMail")) {
			ComposeMail.updateUnlockButton();
		} else if (appContext.getClass().getSimpleName().equalsIgnoreCase("MessageActivity")) {
			MessageActivity.refreshActionButtons();
		}
	}

	public static void resetDevice() {
		// Only the volume is dropped, so writeLog stops forwarding to the driver while
		// cipherDevice and usbDevice are kept.
		cryptoDevice = null;
		isRunning = false;
	}
	
	@SneakyThrows
	public static boolean decryptCurrentFile() {
		cryptoDevice.driver.setMode((byte) 0);
		writeLog("Handling file with password");
		/* Key buffer: password bytes first, the rest padded with 0xDD */
		byte[] temp = new byte[32]; Arrays.fill(temp, (byte)0xDD);
		// The password bytes fill the start of the buffer. A 6-byte password fills indexes 0 to 5,
		// and indexes 6 to 31 keep the pad.
		System.arraycopy(password.getBytes(), 0, temp, 0, password.getBytes().length);
		
		/* Set the driver mode and load the key */
		cryptoDevice.driver.setMode((byte) 2);
		cryptoDevice.driver.setKey(temp);

		File sourceFile = new File(filePath);
		writeLog("File path is: " + filePath);
		if (sourceFile.exists()) {
			try {
				// fileReady is true only when decryptFile returns 0. A thrown failure is rethrown
				// as "Password error", undeclared thanks to SneakyThrows. A missing file only
				// yields false.
				fileReady = decryptFile(sourceFile) == 0;
			} catch (Exception ex) {
				fileReady = false;
				writeLog("Debug:" + ex.getMessage());
				throw new Exception("Password error");
			}
		} else {
			fileReady = false;
			writeLog("File cannot be found");
			try {
				throw new Exception("File cannot be found");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return fileReady;
	}

	public static int getMaxBufferSize() {
		// 1048576 is 1024 × 1024 bytes.
		return 1048576;
	}

	@SneakyThrows
	public static int decryptFile(File sourceFile) {
		/* Get the block size from the driver */
		blockSize = cryptoDevice.driver.getBlockSize();

		/* The main data buffer */
		byte[] Data = new byte[blockSize];
		boolean writeError = true;

		/* Prepare the target */
		String filepath = sourceFile.getPath();
		// Only the last extension is removed: "/x/mail.pdf.secpro" becomes "/x/mail.pdf". A path
		// with no "." makes substring throw before the try.
		filepath = filepath.substring(0, filepath.lastIndexOf("."));
		String targetPath = filepath;
		try {
			/* Prepare input stream */
			writeLog("File length: " + sourceFile.length());
			FileInputStream fis = new FileInputStream(sourceFile);

			/* Skip the header, and retrieve file size from header */
			long realFileSize = cryptoDevice.readHeader(Data, fis, sourceFile);
			// readHeader returns the plaintext size. Anything below 1 is reported as a password
			// error.
			if (realFileSize < 1)
				throw new Exception(appContext.getString(R.string.password_error));

			/* Prepare various data */
			int bytesRead = 0;
			int bytesToWrite = 0;

			/* Create output stream */
			FileOutputStream outputStream = null;
			outputStream = new FileOutputStream(targetPath);

			writeLog("Target: " + targetPath);
			/* Actual decryption code */
			while ((bytesRead = fis.read(Data, 0, blockSize)) != -1) {
				if ((bytesRead == 0)) {
					break;
				} else {
					// Output is capped at the remaining real size. With blockSize 512 and size
					// 700, the first block writes 512 bytes, the second writes 188, and any later
					// block writes 0.
					if (bytesRead > realFileSize)
						bytesRead = (int) realFileSize;
					// The block is encrypted or decrypted in place, so Data holds the result after
					// receiveBlock.
					cryptoDevice.driver.sendBlock(Data, blockSize); 
					cryptoDevice.driver.receiveBlock(Data, blockSize);

					bytesToWrite = bytesRead;
					outputStream.write(Data, 0, bytesToWrite);
					realFileSize -= bytesToWrite;
				}
			}
			writeLog("While finished");

			/* Close file and finish the task */
			fis.close();
			outputStream.close();
			writeError = false;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			writeLog("File not found: " + e.getMessage());
			Toast.makeText(appContext, e.getMessage(), Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			e.printStackTrace();
			writeLog("IO exception: " + e.getMessage());
			Toast.makeText(appContext, e.getMessage(), Toast.LENGTH_SHORT).show();
			writeError = true;
		} catch (Exception ex) {
			writeLog("Entered decrypt catch..");
			throw new Exception(appContext.getString(R.string.password_error));
		}
		/* Report a write error, otherwise remove the encrypted source */
		if (writeError) {
			writeLog("bwriteerror");
			return -1;
		}

		writeLog(sourceFile.getAbsolutePath() + " deleted!!");
		// The source is deleted only after both streams closed without error. The delete result is
		// ignored.
		sourceFile.delete();

		writeLog("***" + targetPath + File.separator + sourceFile.getName() + " decrypt successful");
		return 0;
	}

	public static void runDeviceSetup() {
		cryptoDevice.driver.setMode((byte) 0);
		writeLog("Handling file");
		/* Key buffer: password bytes first, the rest padded with 0xDD */
		byte[] temp = new byte[32];
		Arrays.fill(temp, (byte) 0xDD);
		System.arraycopy(password.getBytes(), 0, temp, 0, password.getBytes().length);
		writeLog("setting AES mode");
		// Unlike decryptCurrentFile, the driver is set to mode 1 before the key is loaded.
		cryptoDevice.driver.setMode((byte) 1);
		writeLog("Setting password");
		cryptoDevice.driver.setKey(temp);

		/* Create the background thread */
		workerThread = new Thread(new EncryptRunnable());
		workerThread.setPriority(Thread.MAX_PRIORITY);

		/* Start it, and wait for it to complete */
		workerThread.start();
		try {
			// join blocks the caller until EncryptRunnable finishes. An interrupt is only printed.
			workerThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static boolean encryptFile(File sourceFile) {
		writeLog("encrypting file: " + sourceFile);

		blockSize = cryptoDevice.driver.getBlockSize();

		/* The main data buffer */
		byte[] Data = new byte[blockSize];

		try {
			FileInputStream readFrom = new FileInputStream(sourceFile);
			File targetFile = new File(MailStorage.getExternalFile(appContext, "Compose"),
					sourceFile.getName() + ".secpro");
			if (targetFile.exists()) {
				targetFile.delete();
			}
			FileOutputStream writeTo = new FileOutputStream(targetFile);

			/* Create file header */
			if (!cryptoDevice.writeHeader(Data, writeTo, sourceFile)) {
				readFrom.close();
				throw new Exception("Encryption error");
			}

			int bytesRead = 0;
			int bytesToWrite = 0;

			while ((bytesRead = readFrom.read(Data, 0, blockSize)) != -1) {
				/* Special case for the last bytes to write */
				if ((bytesRead == 0)) {
					break;
				} else if ((bytesRead % 32) != 0) {
					// A partial block is rounded up to the next multiple of 32 bytes. Reading 100
					// bytes gives (100/32)<<5 = 96, plus 32 = 128 bytes written.
					bytesToWrite = ((bytesRead / 32) << 5) + 32;
				} else {
					bytesToWrite = bytesRead;
				}

				/* Encrypt the block */
				cryptoDevice.driver.sendBlock(Data, blockSize); 
				cryptoDevice.driver.receiveBlock(Data, blockSize);

				writeTo.write(Data, 0, bytesToWrite);
			}
			// The file is recorded only after every block is written. Each failure path below
			// returns false and records nothing.
			pendingFiles.add(new File(MailStorage.getExternalFile(appContext, "Compose"), sourceFile.getName() + ".secpro"));
			writeLog("***" + targetFile.getAbsolutePath() + " encrypt successful");
			readFrom.close();
			writeTo.flush();
			writeTo.close();

			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			e.getMessage();
			writeLog(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			writeLog(e.getMessage());
			e.getMessage();
		} catch (ArrayIndexOutOfBoundsException ex) {
			writeLog("USB error");
			ex.getMessage();
		} catch (Exception ex) {
			writeLog(ex.getMessage());
			ex.getMessage();
		}
		return false;
	}

	public static void writeLog(String logMessage) {
		// Every message goes to the Android log. It reaches the driver log, ended with CRLF and a
		// NUL character, only while a volume is set.
		Log.i("SecureOTG", "FS: " + cryptoDevice);
		if (cryptoDevice != null) {
			cryptoDevice.driver.log(logMessage + "\r\n" + '\0');
		}
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static void setAppContext(Context appContext) {
		SecureFileManager.appContext = appContext;
	}

	public static boolean isActive() {
		return isRunning;
	}

	public static void markStopped() {
		SecureFileManager.isRunning = false;
	}

	public static String getFilePath() {
		return filePath;
	}

	public static void setFilePath(String filePath) {
		SecureFileManager.filePath = filePath;
	}

	public static void clearState() {
	}
	
	public static List getPendingFiles() {
		return pendingFiles;
	}

	public static void setPendingFiles(List pendingFiles) {
		SecureFileManager.pendingFiles = pendingFiles;
	}

	public static void setPassword(String password) {
		SecureFileManager.password = password;
	}

	public static void clearPending() {
	}

	public static DeviceState getCipherDevice() {
		return cipherDevice;
	}

	public static UsbMonitor getUsbDevice() {
		return SecureFileManager.usbDevice;
	}

	public static void setUsbDevice(UsbMonitor usbDevice) {
		SecureFileManager.usbDevice = usbDevice;
	}
	
	public static void resetBuffers() {
	}
}
