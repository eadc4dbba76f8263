/*
 * Login screen that takes server settings from the launching intent and collects an address and
 * password. onCreate copies the EmailSettings extra into static fields and wires
 * LoginClickListener and the password editor action to this activity. Back and up return to
 * CreateAccount with AddAccount set, so the provider picker shows again. onStatusChanged finishes
 * the screen whatever code it receives.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.interfaces.AccountListener;
import qualerex.emailpro.com.interfaces.EmailSettings;
import qualerex.emailpro.com.service.LoginTask;

import android.accounts.AccountAuthenticatorActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;

public class LoginActivity extends AccountAuthenticatorActivity implements AccountListener
{

	Button loginButton;
	CheckBox defaultCheckBox;
	EditText emailBox, passwordBox;
	Context context;
	EmailSettings emailSettings;
	boolean initializing = false;
	LoginTask emailConnector;
	
	/**
	 * Static, so every instance shares these values and they outlive any one instance. Only the
	 * server fields are assigned in onCreate.
	 */
	static String incomingProtocol, incomingHost, incomingPort, socketFactory, outgoingProtocol, outgoingHost, outgoingPort, loginName,
	password, emailAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		context = this;

		emailBox = (EditText) findViewById(R.id.emailbox);
		passwordBox = (EditText) findViewById(R.id.passwordbox);
		loginButton = (Button) findViewById(R.id.login);
		
		defaultCheckBox = (CheckBox) findViewById(R.id.default_checkbox_login);
		defaultCheckBox.setOnClickListener(new DefaultCheckListener(this));
		
		Log.i("Login", "Connection Starting");
		emailSettings = new EmailSettings();
		Intent intent = getIntent();
		// Replaces the instance created above. The EmailSettings extra is required, because its
		// fields are read below without a null check.
		emailSettings = (EmailSettings) intent.getParcelableExtra("EmailSettings");

		// Initialize forces the default box on, locks it, and marks initializing.
		if (intent.hasExtra("Initialize"))
		{
			defaultCheckBox.setChecked(true);
			defaultCheckBox.setClickable(false);
			initializing = true;
		}

		// If present, Domain becomes the action-bar title, with up navigation enabled.
		if (intent.hasExtra("Domain"))
		{
			getActionBar().setDisplayShowTitleEnabled(true);
			getActionBar().setTitle(intent.getStringExtra("Domain"));
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		incomingHost = emailSettings.incomingHost;
		incomingPort = emailSettings.incomingPort;
		incomingProtocol = emailSettings.incomingProtocol;
		outgoingHost = emailSettings.outgoingHost;
		outgoingPort = emailSettings.outgoingPort;
		outgoingProtocol = emailSettings.outgoingProtocol;
		socketFactory = emailSettings.socketFactory;

		loginButton.setOnClickListener(new LoginClickListener(this));
		passwordBox.setOnEditorActionListener(new EditorActionListener(this));
		
		emailBox.requestFocus();
		emailBox.requestFocusFromTouch();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without adding any items.
		return true;
	}

	@Override
	public void onBackPressed()
	{
		Intent backIntent = new Intent(context, CreateAccount.class);
		// CreateAccount checks only that AddAccount is present, then shows the picker instead of
		// routing to the inbox.
		backIntent.putExtra("AddAccount", 0);
		backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		backIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(backIntent);
		finish();
		return;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		onBackPressed();
		return true;
	}
	
	@Override
	public final void onStatusChanged(int resultCode, String errorMessage, int tag_id)
	{
		// Closes the screen for every result code.
		finish();
	}
	
	
	@Override
	public final void onDownloadStarted()
	{
		
	}

	@Override
	public final void onItemsLoaded(ArrayList data)
	{
		
	}

	@Override
	public final void onItemsRemoved(ArrayList data)
	{
		
	}
}
