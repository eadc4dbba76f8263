/*
 * Dialog preference that stores the app password in the default shared preferences, under a key
 * taken from a string resource. The constructor chooses between two modes, each with its own
 * layout: set mode when no password is stored yet, and change mode otherwise. onBindDialogView
 * binds the current layout's widgets into package-private fields. showDialog then attaches the
 * watchers, visibility listeners and button handlers, and those helper classes read the fields and
 * call closeDialog. Only the active mode's fields are ever assigned, so each helper must match the
 * mode.
 */
package qualerex.emailpro.com.preference;

import qualerex.emailpro.com.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

public class PasswordDialogPreference extends DialogPreference
{  
	EditText setPasswordInput;
	EditText setConfirmInput;
	EditText currentPasswordInput;
	EditText newPasswordInput;
	EditText confirmNewPasswordInput;
	CheckBox showPasswordCheck;
	/**
	 * True while no password is stored; PasswordDialogOkListener clears it after the first save.
	 */
	boolean settingNewPassword = false;
	Context context;
	String key;
	SharedPreferences prefs;
    
    public PasswordDialogPreference(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        this.context = context;
        
        // The storage key comes from a string resource, not from the XML key attribute.
        key = context.getResources().getString(R.string.key);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String oldKey = prefs.getString(key, "");
        
        
        // An empty stored value selects set mode and the set-password layout; anything else
        // selects change mode.
        if(oldKey.equals("")) //there is no existing key, set initial password
        {
        	settingNewPassword = true;
        	Log.v("PD", "Initial");
        	setDialogLayoutResource(R.layout.set_emailpro_password);
        }
        else //there is an existing key, prompt for new
        {
        	settingNewPassword = false;
        	setDialogLayoutResource(R.layout.dialog_change_emailpro_password);
        }

    } //end constructor
  
    
    // lets the dialog button listeners finish the dialog
    void closeDialog()
    {
        // Reports a positive result whichever button closed the dialog; both button handlers call
        // this after dismissing.
        onDialogClosed(true);
    }
    
    
    @Override
    protected void showDialog(Bundle state)
    {
    	// super builds the dialog and calls onBindDialogView on its content view, so the EditText
    	// and CheckBox fields used below are bound by now.
    	super.showDialog(state);
    	Log.v("PD", "Showing");
    	AlertDialog dialog = (AlertDialog)getDialog();
    	
    	// The dialog is shown explicitly before getButton, which only returns the buttons once the
    	// dialog has been shown.
    	dialog.show(); //show dialog    	
    	
    	if(settingNewPassword)
    	{
    		Log.v("PD", "Binding");
    		// In set mode OK starts disabled; PasswordLengthWatcher enables it once the first
    		// entry has 5 or more characters.
    		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

    		setPasswordInput.addTextChangedListener(new PasswordLengthWatcher(dialog));  
    		showPasswordCheck.setOnClickListener(new SetPasswordVisibilityListener(this));
    		
    	}
    	else
    	{
    		newPasswordInput.addTextChangedListener(new EmptyTextWatcher());
    		showPasswordCheck.setOnClickListener(new ChangePasswordVisibilityListener(this));

    	}

    	// Setting the button listeners directly replaces the dialog's own click handling, so a
    	// rejected entry keeps the dialog open instead of dismissing it.
    	dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new PasswordDialogOkListener(this, dialog));
    	dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new PasswordDialogCancelListener(this, dialog));

    } //end show dialog
    
    
    @Override
    protected void onBindDialogView(View view) 
    {
        super.onBindDialogView(view);
        
        // The two layouts use different field ids, so the mode flag decides which set of widgets
        // is looked up.
        if(settingNewPassword)
        {   		
    		setPasswordInput = (EditText) view.findViewById(R.id.set_input_password_box);
    		setConfirmInput = (EditText) view.findViewById(R.id.set_confirm_password_box);
    		showPasswordCheck = (CheckBox) view.findViewById(R.id.show_password_check_box_set);
    		
    		Log.v("PD", "Binding");
        }
        else
        {
        	currentPasswordInput = (EditText) view.findViewById(R.id.change_input_current_password_box);
        	newPasswordInput = (EditText) view.findViewById(R.id.change_input_new_password_box);
        	confirmNewPasswordInput = (EditText) view.findViewById(R.id.change_confirm_new_password_box);  	
    		showPasswordCheck = (CheckBox) view.findViewById(R.id.show_password_check_box_change);

        }
  
    } //end onbinddialogview
    
} //end dialogPreference
