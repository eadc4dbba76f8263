/*
 * Handles the two-item dialog shown for a mailto link. Item 0 parses the link into recipient, cc,
 * bcc, subject and body, then opens ComposeMail with a SEND intent. Item 1 opens the contacts
 * insert screen with the whole link as the email. Other indexes do nothing.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.ComposeMail;

import android.content.DialogInterface;
import android.content.Intent;

final class MailtoClickListener implements DialogInterface.OnClickListener {
	
	private MyWebViewClient client;
	private final String url;

	MailtoClickListener(MyWebViewClient client, String url) {
		this.client = client;
		this.url = url;
	}

	/**
	 * A field runs to the next key of the link, in whatever order they come, or to its end.
	 */
	private static int end(String url, int start) {
		// E.g. in "a@x&subject=Hi&cc=b@y", end(url, 3) for the subject finds "&cc=" at 14 and
		// returns 14.
		int end = url.length();
		for (String key : new String[] { "&cc=", "&bcc=", "&subject=", "&body=" }) {
			// Searching from start + 1 skips the key at start itself; start -1 searches from 0,
			// which gives the leading recipient.
			int index = url.indexOf(key, start + 1);
			if (index >= 0 && index < end)
				end = index;
		}
		return end;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
		default:
			break;

		case 0: // 创建电子邮件
			// The first field follows "?", as the mailto form has it; it is read like the others.
			String url = this.url.replaceFirst("^([^?&]*)\\?", "$1&");
			boolean extractTo = true;
			// Keys match case-sensitively, so "&CC=" stays inside the preceding field.
			Boolean hasCc = Boolean.valueOf(url.contains("&cc="));
			Boolean hasBcc = Boolean.valueOf(url.contains("&bcc="));
			Boolean hasSubject = Boolean.valueOf(url.contains("&subject="));
			Boolean hasBody = Boolean.valueOf(url.contains("&body="));
			// Indexes stay 0 for absent keys but are only read when the key is present.
			int ccIndex = 0;
			if (hasCc.booleanValue())
				ccIndex = url.indexOf("&cc=");
			int bccIndex = 0;
			if (hasBcc.booleanValue())
				bccIndex = url.indexOf("&bcc=");
			int subjectIndex = 0;
			if (hasSubject.booleanValue())
				subjectIndex = url.indexOf("&subject=");
			int bodyIndex = 0;
			if (hasBody.booleanValue())
				bodyIndex = url.indexOf("&body=");
			// Each field is prefixed by "&" and runs to the next one present, in any order. E.g.
			// "a@x&subject=Hi%20all&cc=b@y" gives to "a@x", cc "b@y", subject "Hi all".
			String to = "";
			if (extractTo)
				to = url.substring(0, end(url, -1));
			String cc = "";
			if (hasCc.booleanValue())
				cc = url.substring(ccIndex, end(url, ccIndex));
			// The slice ends at the next key, so it holds one "&cc=" at most, and removing it
			// leaves the value.
			cc = cc.replace("&cc=", "");
			String bcc = "";
			if (hasBcc.booleanValue())
				bcc = url.substring(bccIndex, end(url, bccIndex));
			bcc = bcc.replace("&bcc=", "");
			String rawSubject = "";
			if (hasSubject.booleanValue())
				rawSubject = url.substring(subjectIndex, end(url, subjectIndex));
			rawSubject = rawSubject.replace("&subject=", "");
			String rawBody = "";
			if (hasBody.booleanValue())
				rawBody = url.substring(bodyIndex, end(url, bodyIndex));
			rawBody = rawBody.replace("&body=", "");
			// Only %20 and %0A are decoded; other escapes such as %2C stay as written, and cc and
			// bcc are not decoded.
			String subject = rawSubject.replace("%20", " ");
			String body = rawBody.replace("%20", " ").replace("%0A", "\n");
			Intent intent = new Intent(client.context, ComposeMail.class);
			intent.setType("text/plain");
			intent.setAction("android.intent.action.SEND");
			// EXTRA_EMAIL gets an array, while CC and BCC are put as single strings.
			intent.putExtra("android.intent.extra.EMAIL", new String[] { to });
			if (hasCc.booleanValue())
				intent.putExtra("android.intent.extra.CC", cc);
			if (hasBcc.booleanValue())
				intent.putExtra("android.intent.extra.BCC", bcc);
			if (hasSubject.booleanValue())
				intent.putExtra("android.intent.extra.SUBJECT", subject);
			if (hasBody.booleanValue())
				intent.putExtra("android.intent.extra.TEXT", body);
			client.context.startActivity(intent);
			break;

		case 1:
			// The contact screen gets the link as received, without the "?" rewrite, with email
			// type 2.
			Intent contactIntent = new Intent("android.intent.action.INSERT");
			contactIntent.setType("vnd.android.cursor.dir/raw_contact");
			contactIntent.putExtra("email", this.url).putExtra("email_type", 2);
			client.context.startActivity(contactIntent);
			break;
		}
	}

}
