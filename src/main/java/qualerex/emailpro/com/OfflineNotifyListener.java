/*
 * Dialog button handler that sends the composed mail through its service. Unless the service
 * reports failure, it tells the user to watch the notification and returns to the inbox list.
 */
package qualerex.emailpro.com;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

final class OfflineNotifyListener implements DialogInterface.OnClickListener {
	private ComposeMailMenuListener host;
	
	OfflineNotifyListener(final ComposeMailMenuListener host) {
		this.host = host;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		this.host.mail.mailService.send();
		this.host.mail.mailService.startSending();
		
		// On failure the compose screen stays open. CLEAR_TOP removes activities above an existing
		// InboxList, and prepareToLeave runs before the switch.
		if (!this.host.mail.mailService.hasFailed()) {
			
			Toast.makeText(this.host.mail, R.string.check_status_in_notification, Toast.LENGTH_SHORT).show();
			
			final Intent toEnvelopeView = new Intent(ComposeMail.context, InboxList.class);
			toEnvelopeView.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			toEnvelopeView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.host.mail.prepareToLeave();
			this.host.mail.startActivity(toEnvelopeView);
		}
	}
}
