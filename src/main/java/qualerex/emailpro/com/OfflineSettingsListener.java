/*
 * Dialog button handler: it lets the compose screen prepare through prepareToLeave, then opens the
 * system settings through ComposeMail's static context, which must already be set.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;
import android.content.Intent;

final class OfflineSettingsListener implements DialogInterface.OnClickListener
{
    private ComposeMailMenuListener host;
    
    OfflineSettingsListener(final ComposeMailMenuListener host) {
        super();
        this.host = host;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // prepareToLeave runs before the system settings screen opens over the compose activity.
        this.host.mail.prepareToLeave();
        ComposeMail.context.startActivity(new Intent("android.settings.SETTINGS"));
    }
}
