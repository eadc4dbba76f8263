/*
 * Shows or masks the password field according to the check box state at the moment of the click.
 */
package qualerex.emailpro.com;

import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

final class PasswordVisibilityToggle implements View.OnClickListener
{
    private final CheckBox checkBox;
    private final EditText editText;

    PasswordVisibilityToggle (CheckBox checkBox, EditText editText)
    {
        this.checkBox = checkBox;
        this.editText = editText;
    }

    @Override
    public final void onClick(View view)
    {
        // Checked gives plain text input; unchecked adds the password variation, which masks the
        // characters.
        if (checkBox.isChecked())
        {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        else
        {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }
}
