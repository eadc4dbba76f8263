/*
 * Shows a short toast saying loading has finished, using the connector's context; as a Runnable it
 * can be posted to the UI thread, where toasts are shown.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.R;

import android.widget.Toast;

final class LoadingFinishedRunnable implements Runnable {

    private EmailAccountConnector emailAccountConnector;

    LoadingFinishedRunnable(EmailAccountConnector emailAccountConnector) {
        this.emailAccountConnector = emailAccountConnector;
    }

    public final void run() {
        Toast.makeText(
                emailAccountConnector.context,
                R.string.loading_finished,
                Toast.LENGTH_SHORT).show();
    }
}
