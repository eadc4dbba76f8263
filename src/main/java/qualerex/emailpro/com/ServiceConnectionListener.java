/*
 * Service connection callback that calls startNitroService both when the service connects and when
 * it disconnects.
 */
package qualerex.emailpro.com;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ServiceConnectionListener implements ServiceConnection
{
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        InboxList.startNitroService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        InboxList.startNitroService();
    }
}
