/*
 * Shows the splash screen and decides what happens on launch. When ReportFileManager lists no
 * pending report files, FirstStartupThread starts at once. Otherwise a non-cancelable dialog asks
 * about sending them; its listeners receive this activity, whose package-visible methods show
 * follow-up dialogs or send the reports. Sending goes through a chooser opened with request code
 * 45, and any return from it leads to CreateAccount.
 */
package qualerex.emailpro.com;

import errorReport.ReportFileManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;

public class FirstActivity extends Activity
{
	ReportFileManager errorReporter;
	Context context;
	/**
	 * Starts true and is cleared by a touch-down or the back key; nothing here sets it back.
	 */
	protected boolean splashPending = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		context = this;
		errorReporter = new ReportFileManager(context, getString(R.string.app_name));
		
		Log.v("First", "starting ");
		
		// Created before the check but started only when no reports are pending.
		Thread timer = new FirstStartupThread(this);
		
		// Even a single listed file counts as pending.
		boolean exceptionsLeft = errorReporter.listSendFiles().length==0?false:true;
		
		
		if(!exceptionsLeft)
		{
			timer.start();
		}
		else
		{
			AlertDialog.Builder reportBuilder = new AlertDialog.Builder(this);
	        // Not cancelable, so the user must press one of the two buttons.
	        reportBuilder.setCancelable(false);
	        reportBuilder.setIcon(android.R.drawable.stat_sys_warning);
	        reportBuilder.setTitle(getString(R.string.error_report_title));
	        reportBuilder.setMessage(getString(R.string.error_report_send));
	        reportBuilder.setPositiveButton(getString(R.string.ok), new FirstDialogRetryListener(this));
	        reportBuilder.setNegativeButton(getString(R.string.cancel), new FirstDialogDismissListener(this));
	        
	        reportBuilder.show();
		}
	}
	
	// Asks whether the pending error reports should be deleted
	void showDeleteReportsDialog()
	{
		AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(this);
		deleteBuilder.setCancelable(false);
		deleteBuilder.setIcon(android.R.drawable.ic_menu_delete);
		deleteBuilder.setTitle(getString(R.string.error_report_title));
		deleteBuilder.setMessage(getString(R.string.error_report_delete));
		deleteBuilder.setPositiveButton(getString(R.string.ok), new ResetAccountListener(this));
		deleteBuilder.setNegativeButton(getString(R.string.cancel), new GoToCreateAccountListener(this));
		
		deleteBuilder.show();
	}
	
	// Offers to open the network settings
	void showNetworkErrorDialog()
	{
		AlertDialog.Builder networkBuilder = new AlertDialog.Builder(context);
		networkBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
		networkBuilder.setTitle(context.getString(R.string.network_error));
		networkBuilder.setMessage(R.string.open_network);
		networkBuilder.setPositiveButton(R.string.network_settings, new OpenSettingsResultListener(this));
		networkBuilder.setNegativeButton(R.string.cancel, new DismissClickListener());
		
		networkBuilder.show();
	}
	
	// Sends the stored error reports by e-mail
	void sendErrorReports()
	{
		Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		sendIntent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("report"));
		
		ArrayList<Uri> reportUris = new ArrayList<Uri>();
		// Only entries from moveToSentDir that still exist on disk are attached.
		for (File reportFile : errorReporter.moveToSentDir())
		{
			if (reportFile.exists())
			{
				// Made readable by everyone, not just the owner, so the receiving mail app can
				// open the file URI.
				reportFile.setReadable(true, false);
				reportUris.add(Uri.fromFile(reportFile));
			}
		}
		
		sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, reportUris);
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mailer.example"});
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.error_report_mail_subject));
		sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.error_report_mail_text));
		// Replaces the extension-based type set earlier. message/rfc822 makes the chooser offer
		// e-mail apps.
		sendIntent.setType("message/rfc822");
		
		// Request code 45 identifies this chooser in onActivityResult.
		startActivityForResult(Intent.createChooser(sendIntent, getString(R.string.send_email)), 45);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.v("First", "On result: "+requestCode);
		
		// Any return from the chooser, sent or cancelled, continues to CreateAccount, since
		// resultCode is not checked. Any other request code restarts this splash activity.
		if(requestCode==45)
		{
				Intent newIntent = new Intent();
				newIntent.setClass(context, CreateAccount.class);
				startActivity(newIntent);
				finish();
		}
		else
		{
			Intent newIntent = new Intent();
			newIntent.setClass(context, FirstActivity.class);
			startActivity(newIntent);
			finish();
		}
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			splashPending = false;
			
		}
		// Consumes every touch event, not only ACTION_DOWN.
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			splashPending = false;
		}
		
		// Returns false for every key, so none is reported as handled here.
		return false;
	}
}
