/*
 * Switches both password fields of the encrypt dialog between visible and hidden text to follow
 * the show-password check box.
 */
package qualerex.emailpro.com;

import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

final class ShowPasswordToggleListener implements View.OnClickListener
{
    private final CheckBox showCheck;
    private final EditText firstField;
    private final EditText secondField;
    
    ShowPasswordToggleListener(final CheckBox check, final EditText first, final EditText second) {
        super();
        this.showCheck = check;
        this.firstField = first;
        this.secondField = second;
    }
    
    @Override
    public final void onClick(final View v) {
        // Checked shows plain text without suggestions; unchecked sets the password variation,
        // which masks the characters. Both fields always change together, so they stay in the same
        // mode.
        if (this.showCheck.isChecked()) {
            this.firstField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            this.secondField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        else {
            this.firstField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            this.secondField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }
}
