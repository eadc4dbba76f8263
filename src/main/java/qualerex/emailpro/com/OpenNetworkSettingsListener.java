/*
 * Dialog button handler, used when encrypting a forward finds no network: it prepares the compose
 * screen to be left, then opens the system settings screen.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenNetworkSettingsListener implements DialogInterface.OnClickListener
{
    private EncryptClickListener encryptClickListener;
    
    OpenNetworkSettingsListener(final EncryptClickListener encryptClickListener) {
        super();
        this.encryptClickListener = encryptClickListener;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        this.encryptClickListener.mail.prepareToLeave();
        ComposeMail.context.startActivity(new Intent("android.settings.SETTINGS"));
    }
}
