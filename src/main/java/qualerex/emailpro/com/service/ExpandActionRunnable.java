/*
 * Swaps the connector's action menu item for a progress-bar view and expands it; Android allows
 * such view changes only on the UI thread.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.R;

final class ExpandActionRunnable implements Runnable {

    private EmailAccountConnector emailAccountConnector;

     ExpandActionRunnable(EmailAccountConnector emailAccountConnector) {
        this.emailAccountConnector = emailAccountConnector;
    }

    public final void run() {
        emailAccountConnector.actionMenuItem.setActionView(R.layout.action_progressbar);
        emailAccountConnector.actionMenuItem.expandActionView();
    }
}
