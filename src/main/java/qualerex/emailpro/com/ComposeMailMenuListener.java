/*
 * Handles the send choices of a ComposeMail screen. An ordinary send collects the recipients,
 * account settings, body parts and attachments into the screen's MailSender. It then either warns
 * that there is no network, fetches a forward's missing attachments first, or sends at once
 * through OfflineNotifyListener. The encrypted choice sets encryptAttachments and hands over to
 * EncryptClickListener.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.database.EmailDatabase;
import qualerex.emailpro.com.interfaces.Account;
import qualerex.emailpro.com.service.MailFetchTask;
import qualerex.emailpro.com.service.MailSender;
import qualerex.emailpro.com.service.SecureFileManager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Send action of the compose screen, from the action bar or from the Send as popup. An encrypted
 * mail goes as its encrypted files under the notice text; Encrypted mail encrypts first and then
 * sends (CryptoTask reports 2005).
 */
final class ComposeMailMenuListener implements PopupMenu.OnMenuItemClickListener
{
	ComposeMail mail;

	ComposeMailMenuListener(ComposeMail mail)
	{
		this.mail = mail;
	}

	@Override
	public final boolean onMenuItemClick(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.string.encrypted_mail:
			// The flag is set before the listener runs. The listener is called directly with a
			// null view rather than from a real click.
			mail.encryptAttachments = true;
			new EncryptClickListener(mail).onClick(null);
			break;

		case R.id.action_send:
		case R.string.ordinary_mail:
			send();
			break;

		default:
			break;
		}
		// true is returned for every id, unknown ones included, so the menu counts each click as
		// handled.
		return true;
	}

	private void send()
	{
		// Recipients are read fresh from the To and Cc boxes and passed through
		// StringUtil.trimCommas before any check.
		String to = StringUtil.trimCommas(ComposeMail.getRecipients(mail.toBox), true);
		String cc = StringUtil.trimCommas(ComposeMail.getRecipients(mail.ccBox), true);
		// Whitespace is stripped before the empty test, so a To box holding only "  " counts as no
		// recipient and nothing is sent. An empty Cc is allowed.
		if (to.replaceAll("\\s+", "").isEmpty())
		{
			Toast.makeText(mail, R.string.no_recipient, Toast.LENGTH_SHORT).show();
			return;
		}

		// Settings and password are looked up by the current account name, so a From change made
		// with the account picker applies here.
		Account account = mail.emailStore.getAccount(mail.account);
		String password = mail.emailStore.getPassword(mail.account);
		MailSender sender = mail.mailService;
		sender.setCredentials(account.fullUsername, account.shortUsername);
		sender.setSmtpSettings(account.outgoingProtocol, account.outgoingHost,
				Integer.toString(account.outgoingPort), account.socketFactory);

		// The new text comes first, then the header of the original and its body (a draft keeps
		// the quoted part in draftBody). Plain text is turned into HTML line breaks.
		String composed = mail.messageBox.getText().toString();
		// When applySignature returns true, the signature name goes on its own line. That newline
		// also becomes a <br/> in the configure call below.
		if (mail.applySignature(mail.account))
		{
			composed += "\n" + mail.signatureName;
		}
		String original = mail.isDraft ? mail.draftBody : mail.body;
		// An empty contentType marks the original as plain text, so only then are its newlines
		// converted. Otherwise the original is passed unchanged.
		if (mail.contentType.equals(""))
		{
			original = original.replace("\n", "<br/>");
		}
		sender.configure(password, to, cc, mail.subjectBox.getText().toString(),
				composed.replace("\n", "<br/>"), original, mail.originalHeader.replace("\n", "<br/>"));

		// Files found on the device go as they are; missing ones are null in the map.
		ArrayList files = new ArrayList(), missing = new ArrayList();
		// Each attachment map pairs a name with its File. For example, {"a.pdf": null} puts a.pdf
		// in missing and nothing in files.
		for (HashMap<String, File> attachment : mail.attachments)
		{
			for (Map.Entry<String, File> pair : attachment.entrySet())
			{
				if (pair.getValue() != null)
				{
					files.add(pair.getValue());
				}
				else
				{
					missing.add(pair.getKey());
				}
			}
		}
		// An encrypted mail carries its encrypted files only, with the notice text as its body.
		sender.setRawBody(mail.encrypted);
		if (mail.encrypted && !mail.readOnly)
		{
			// For an encrypted mail that can be edited, SecureFileManager's pending files replace
			// the collected ones. A read-only encrypted mail keeps the files gathered above.
			files = new ArrayList(SecureFileManager.getPendingFiles());
		}
		sender.setAttachments(files);

		// The sender is fully configured before this check. The dialog buttons, the fetch path and
		// the direct send below all go on with it.
		if (!EmailDatabase.isNetworkAvailable(ComposeMail.context))
		{
			// Sent anyway it fails and is kept in Outbox.
			AlertDialog.Builder builder = new AlertDialog.Builder(mail);
			builder.setIconAttribute(android.R.attr.alertDialogIcon);
			builder.setTitle(R.string.network_error);
			builder.setMessage(R.string.no_network);
			// Both the OK and the settings button get this listener, so either one can finish the
			// send.
			builder.setPositiveButton(R.string.ok, new OfflineNotifyListener(this));
			builder.setNeutralButton(R.string.network_settings, new OfflineSettingsListener(this));
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
		}
		else if (!missing.isEmpty() && mail.isForward && !mail.encrypted)
		{
			// A forward fetches the original's files it lacks; onItemsLoaded adds them and sends.
			MailFetchTask fetchTask = new MailFetchTask(mail, mail);
			// The fetch logs in with the same account and password as the sender. It is given the
			// original's folder as both folder name and box name.
			fetchTask.setLogin(account.fullUsername, account.shortUsername, password);
			fetchTask.setFolderName(mail.email.getFolderName());
			fetchTask.setBoxName(mail.email.getFolderName());
			fetchTask.setMessageInfo(mail.email.getSentDate(), mail.email.getOriginalDate(), mail.openedAt);
			fetchTask.enableProgress();
			fetchTask.setServer(account.incomingProtocol, account.incomingHost,
					Integer.toString(account.incomingPort), account.socketFactory);
			// Only the names whose File was null are requested.
			fetchTask.setNameList(missing, true);
			fetchTask.execute(2001);
		}
		else
		{
			// Same steps as sending from the offline notice: send, then back to the inbox.
			new OfflineNotifyListener(this).onClick(null, DialogInterface.BUTTON_POSITIVE);
		}
	}
}
