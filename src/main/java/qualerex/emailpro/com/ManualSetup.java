/*
 * Collects hand-entered server settings for a new or edited mail account and starts a LoginTask
 * that signs in with them. onCreate builds the form and attaches listeners to three spinners and
 * the default checkbox. When the launching intent carries ToEdit, it also fills the fields from
 * the passed Account, the stored password and the account's own preferences. The Next menu item
 * checks the network, rejects a new address already present in the username preferences file,
 * reads the fields and configures the task before executing it. Back returns to CreateAccount when
 * adding and behaves normally when editing.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.database.EmailDatabase;
import qualerex.emailpro.com.interfaces.Account;
import qualerex.emailpro.com.service.LoginTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Map;

public class ManualSetup extends Activity{

	private LoginTask setupTask;
	private Context context;
	private EmailDatabase accountDb;
	private String username;
	private String password;
	private String incomingServer;
	private String outgoingServer;
	private String incomingPort;
	private String outgoingPort;
	private EditText usernameField;
	private EditText passwordField;
	private EditText incomingServerField;
	private EditText outgoingServerField;
	private EditText incomingPortField;
	private EditText outgoingPortField;
	private Account account;
	/**
	 * Static, so every instance shares it. onCreate resets it to false and sets it only when the
	 * intent carries ToEdit; onOptionsItemSelected and onBackPressed read it.
	 */
	private static boolean isEditing;
	private int editAccountId;
	/**
	 * Update interval given to the task through setTimer. In edit mode it is replaced by the
	 * account's stored timer value, read with a default of "0".
	 */
	String updateFrequency="3600";
	/**
	 * Parallel to the frequency words shown in the spinner: index i holds the stored value for
	 * word i. This is what lets onCreate map a saved timer back to a spinner position.
	 */
	String[] frequencyValues;
	/**
	 * Package-visible, like socketFactory, and passed unchanged to setServerConfig when Next is
	 * pressed.
	 */
	String incomingProtocol;
	String socketFactory;
	boolean isDefaultAccount;
	CheckBox defaultCheckBox;
	private String accountName;
	private String outgoingProtocol;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manual_setup);
		
		context = this;
		accountDb = new EmailDatabase(context);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.setup);
		getActionBar().setDisplayShowTitleEnabled(true);
		
		// Reset before the intent is read, because the static flag may still hold true from an
		// earlier edit screen.
		isEditing = false;
		isDefaultAccount = false;

		usernameField = (EditText)findViewById(R.id.manual_username);
		passwordField = (EditText)findViewById(R.id.manual_password);
		incomingServerField = (EditText)findViewById(R.id.manual_incoming_mail_server);
		outgoingServerField = (EditText)findViewById(R.id.manual_outgoing_mail_server);
		incomingPortField = (EditText)findViewById(R.id.manual_incoming_port);
		outgoingPortField = (EditText)findViewById(R.id.manual_outgoing_port);
		defaultCheckBox = (CheckBox)findViewById(R.id.default_checkbox);
		Spinner securityType = (Spinner)findViewById(R.id.security_type_spinner);
		ArrayAdapter<CharSequence> securityAdapter = ArrayAdapter.createFromResource(this,
				R.array.security_type_array, android.R.layout.simple_spinner_item);
		securityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		securityType.setAdapter(securityAdapter);
		securityType.setOnItemSelectedListener(new SecuritySelectListener(this));
		
		Spinner accountType = (Spinner)findViewById(R.id.account_type_spinner);
		ArrayAdapter<CharSequence> accountAdapter = ArrayAdapter.createFromResource(this,
				R.array.account_type_array, android.R.layout.simple_spinner_item);
		accountType.setAdapter(accountAdapter);
		accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		accountType.setOnItemSelectedListener(new ProtocolSelectListener(this));
		
		Spinner checkFrequency = (Spinner)findViewById(R.id.update_manual_spinner);
		ArrayAdapter<CharSequence> checkAdapter = ArrayAdapter.createFromResource(this,
				R.array.settings_frequency_words, android.R.layout.simple_spinner_item);
		checkAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		checkFrequency.setAdapter(checkAdapter);
		checkFrequency.setOnItemSelectedListener(new FrequencySelectListener(this));
		frequencyValues = getResources().getStringArray(R.array.settings_frequency_values);

		defaultCheckBox.setOnClickListener(new ManualCheckListener(this));

		Intent intent = getIntent();		
		
		// Initialize marks the first account, which must be the default. The box is therefore
		// checked and locked, and the frequency spinner starts at position 5.
		if (intent.hasExtra("Initialize")) {
	        defaultCheckBox.setChecked(true);
	        defaultCheckBox.setClickable(false);
	        isDefaultAccount = true;
			checkFrequency.setSelection(5);
		}	
		
		if (intent.hasExtra("ToEdit")) {
			
			// ToEdit carries the id later passed to setAccountType, and Account carries the
			// parcelled settings. The address field is disabled so it stays the key used for the
			// password and preferences lookups.
			editAccountId = intent.getIntExtra("ToEdit", 0);
			isEditing = true;
			account = intent.getParcelableExtra("Account");
			usernameField.setText(account.fullUsername);
			usernameField.setEnabled(false);
			String tempPass = accountDb.getPassword(account.fullUsername);
			passwordField.setText(tempPass);
			incomingServerField.setText(account.incomingHost);
			outgoingServerField.setText(account.outgoingHost);
			incomingPortField.setText(Integer.toString(account.incomingPort));
			outgoingPortField.setText(Integer.toString(account.outgoingPort));
			
			// A null or empty socket factory selects position 0 of the security spinner; anything
			// else selects position 1.
			if (account.socketFactory == null || account.socketFactory.equals("")) {
				securityType.setSelection(0);
			} 
			else {
				securityType.setSelection(1);
			}
			
			// Only "pop3" selects position 0; every other protocol selects position 1.
			if(account.incomingProtocol.equals("pop3")) {
				accountType.setSelection(0);
			} 
			else {
				accountType.setSelection(1);
			}
			
			// Each account has its own preferences file, named by its full address, which holds
			// the "timer" value.
			SharedPreferences getPrefs = getSharedPreferences(account.fullUsername, Context.MODE_PRIVATE);
			updateFrequency = getPrefs.getString("timer", "0");
			Log.i("Manual", "Timer is " + updateFrequency);
			
			// Linear search for the saved timer among the values. For example, a stored value
			// equal to frequencyValues[2] selects the third word. If nothing matches, the spinner
			// keeps its current position.
			for (int a = 0 ; a < frequencyValues.length ; a++) {
				if (frequencyValues[a].equals(updateFrequency)) {
					checkFrequency.setSelection(a);
					break;
				}
			}
			
			if(accountDb.isDefaultAccount(account.fullUsername)) {
				isDefaultAccount = true;
				defaultCheckBox.setChecked(true);
			}
		} 
		else if(intent.hasExtra("AddAccount")) {
			// A new account added from the account list also starts at frequency position 5.
			checkFrequency.setSelection(5);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.manual_setup, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Read before the switch so the duplicate check compares the trimmed address as typed.
		accountName = usernameField.getText().toString().trim();
		switch (item.getItemId()) 
		{
		case R.id.action_next:

			if (EmailDatabase.isNetworkAvailable(context)) 
			{
				boolean accountExists = false;

				// The duplicate check runs only when adding. Every key of the username preferences
				// file is compared to the trimmed address, and an exact match blocks the login
				// with a notice.
				if (!isEditing) 
				{
					SharedPreferences usernameFile = getSharedPreferences(getString(R.string.username_file_key),
							Context.MODE_PRIVATE);
					Map<String,?> check = usernameFile.getAll();
					for (Map.Entry<String, ?> entry : check.entrySet()) {
						if(accountName.equals(entry.getKey())) {
							accountExists = true;
							break;
						}
					}
				}

				if(accountExists) {
					AlertDialog.Builder errorMsg = new AlertDialog.Builder(context);
					errorMsg.setTitle(R.string.notice);
					errorMsg.setMessage(R.string.account_already_exists);
					errorMsg.setNeutralButton(R.string.ok, new NoOpDialogListener());
					errorMsg.show();
				}
				else{
					username = usernameField.getText().toString().trim();
					// The password is the only field left untrimmed, so any leading or trailing
					// spaces are kept.
					password = passwordField.getText().toString();
					incomingServer = incomingServerField.getText().toString().trim();
					incomingPort = incomingPortField.getText().toString().trim();
					outgoingServer = outgoingServerField.getText().toString().trim();
					outgoingPort = outgoingPortField.getText().toString().trim();
					outgoingProtocol = "smtp";
					
					Log.i("Manual", "usernameString is" + username + " " + username.indexOf("@"));
					// accountName keeps the full address while username may be shortened below,
					// and the task receives both.
					accountName = username;
					// POP3 logins use only the part before "@"
					if(incomingPort.equals("110")) {
						// The choice rests on port 110, not on the selected protocol. For example,
						// name@host becomes name; a value without @ is used unchanged.
						int indexOf = username.indexOf("@");
						if (indexOf != -1) {
							username = username.substring(0, indexOf);
						}
						Log.i("Manual", "usernameString is" + username + " host is: " + outgoingServer);
					}


					// All setters must run before execute. Edit mode also marks a refresh and
					// passes the id taken from ToEdit.
					setupTask = new LoginTask(this, accountName, username, password, isDefaultAccount);

					if (isEditing) {
						setupTask.setRefresh();
						setupTask.setAccountType(editAccountId);
					}
					
					setupTask.setTimer(updateFrequency);
					setupTask.setServerConfig(incomingProtocol, incomingServer, incomingPort, socketFactory);
					setupTask.setSmtpConfig(outgoingProtocol, outgoingServer, outgoingPort);
					// The same flag was already handed to the constructor; here it also triggers
					// makeDefault.
					if (isDefaultAccount) {
						setupTask.makeDefault();
					}
					setupTask.execute();
				}
			} 
			else {
				// Without a network the task is never created. The dialog cannot be cancelled, and
				// its button only closes it.
				AlertDialog.Builder errorMsg = new AlertDialog.Builder(context);
				errorMsg.setIconAttribute(android.R.attr.alertDialogIcon);
				errorMsg.setTitle(R.string.login_failed);
				errorMsg.setMessage(context.getResources().getString(R.string.no_network));
				errorMsg.setCancelable(false);
				errorMsg.setNeutralButton(R.string.ok, null);
				errorMsg.show();
			}
			break;
		// Any other item, including the action-bar home arrow, acts like the back key.
		default:
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// When adding, back opens CreateAccount in add mode, clears the screens stacked above it
		// without animation, and finishes this one. When editing, the normal back behaviour
		// applies.
		if (!isEditing) {
			Intent backIntent = new Intent(context, CreateAccount.class);
			backIntent.putExtra("AddAccount", 0);
			backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			backIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(backIntent);
			finish();
		} 
		else {
			super.onBackPressed();
		}
	}
}
