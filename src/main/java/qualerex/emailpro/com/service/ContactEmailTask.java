/*
 * Exposes the contacts provider's email content URI and address column as static fields, set once
 * at class load; its background step returns null and does no work.
 */
package qualerex.emailpro.com.service;

import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

public final class ContactEmailTask extends AsyncTask {
	
	public static Uri emailUri;
	public static String emailColumn;

	static {
		emailUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
		emailColumn = ContactsContract.CommonDataKinds.Email.ADDRESS;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		return null;
	}
}
