package device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the USB encryption key's driver. The key is a device this project does not
 * rebuild: the real one runs the cipher in its hardware over the connection it is opened on. This
 * one only looks at the connection or streams to report the key ready, and runs the cipher here:
 * AES with the 32-byte key from setKey, each 16-byte block on its own (no chaining), so a length
 * that is a multiple of 16 is kept and mode 2 undoes mode 1. Mode 0 (idle) leaves data as it is.
 * It holds no volume, so every sector reads as zeros. The firmware number it reports is the
 * version the key gives the USB host (on the accessory streams, always 1).
 */
public class DeviceDriver {
	private static final int BLOCK_SIZE = 512;

	public DeviceState state;

	private byte[] buffer;
	private byte mode;
	private byte[] key;

	public void open(FileInputStream in, FileOutputStream out) {
		state = new DeviceState(in != null && out != null, "1");
	}

	public void open(UsbDeviceConnection connection, UsbEndpoint in, UsbEndpoint out) {
		state = new DeviceState(connection != null && in != null && out != null, firmware(connection));
	}

	/**
	 * The device version the host read from the key; the connection keeps its device in a
	 * hidden field.
	 */
	private static String firmware(UsbDeviceConnection connection) {
		if (connection == null)
			return "1";
		try {
			Field device = UsbDeviceConnection.class.getDeclaredField("mDevice");
			device.setAccessible(true);
			return ((UsbDevice) device.get(connection)).getVersion();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The buffer sendBlock works in; it must hold a whole block.
	 */
	public void setBuffer(byte[] b) {
		buffer = b;
	}

	public void reset() {
		mode = 0;
		key = null;
	}

	public void close() {
		reset();
		buffer = null;
	}

	public void setMode(byte m) {
		mode = m;
	}

	public void setKey(byte[] k) {
		key = k;
	}

	public int getBlockSize() {
		return BLOCK_SIZE;
	}

	public void transformHeader(byte[] b, int len) {
		transform(b, len);
	}

	public void transformBuffer(byte[] b, long len) {
		transform(b, (int) len);
	}

	public void sendBlock(byte[] b, int len) {
		System.arraycopy(b, 0, buffer, 0, len);
		transform(buffer, len);
	}

	public void receiveBlock(byte[] b, long len) {
		System.arraycopy(buffer, 0, b, 0, (int) len);
	}

	public void readSectors(int sector, byte[] b, long len) {
		Arrays.fill(b, 0, (int) len, (byte) 0);
	}

	public void log(String s) {
		Log.i("DeviceDriver", s.trim());
	}

	private void transform(byte[] b, int len) {
		if (mode != 1 && mode != 2)
			return;
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			System.arraycopy(cipher.doFinal(b, 0, len), 0, b, 0, len);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
