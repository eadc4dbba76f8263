/*
 * Shows an alert with the usb_not_detected message, built on the shared
 * MessageActivity.appContext; its OK button only closes the dialog.
 */
package qualerex.emailpro.com;

import android.app.AlertDialog;

final class UsbNotDetectedRunnable implements Runnable {

	@Override
	public void run() {

		AlertDialog.Builder usbError = new AlertDialog.Builder(MessageActivity.appContext);
		usbError.setIconAttribute(android.R.attr.alertDialogIcon);
		usbError.setTitle(R.string.notice);
		usbError.setMessage(R.string.usb_not_detected);
		usbError.setNeutralButton(R.string.ok, null);
		usbError.show();
	}
}
