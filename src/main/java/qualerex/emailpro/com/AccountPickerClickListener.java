/*
 * Lets the user choose the sending account of a ComposeMail screen. A click on the From box reads
 * the stored accounts and lists their full user names in a dialog. The pick in that dialog writes
 * the account name, its row id and its signature back into the mail.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.interfaces.Account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;

/**
 * The From box: lists the accounts, and the one picked sends the mail with its own signature.
 */
final class AccountPickerClickListener implements View.OnClickListener, DialogInterface.OnClickListener
{
	private ComposeMail mail;
	private ArrayList accounts;

	AccountPickerClickListener(ComposeMail mail)
	{
		this.mail = mail;
	}

	@Override
	public final void onClick(View v)
	{
		// The list is read again on every click, so accounts added since the last opening appear.
		// The dialog callback below indexes this same list, so both clicks must go to one
		// instance.
		accounts = mail.emailStore.getAccounts();
		String[] names = new String[accounts.size()];
		for (int i = 0; i < names.length; i++)
		{
			names[i] = ((Account) accounts.get(i)).fullUsername;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mail);
		builder.setTitle(R.string.account);
		builder.setItems(names, this);
		builder.show();
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// which is the position in names, and names was built from accounts in the same order.
		mail.account = ((Account) accounts.get(which)).fullUsername;
		mail.fromBox.setText(mail.account);
		mail.accountId = mail.emailStore.getAccountRowId(mail.account);
		mail.applySignature(mail.account);
	}
}
