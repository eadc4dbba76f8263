/*
 * Calls ComposeMail.loadContent for every message it receives, ignoring what the message holds, on
 * the thread that owns this handler.
 */
package qualerex.emailpro.com;

import android.os.Handler;
import android.os.Message;

final class ComposeMailHandler extends Handler 
{
	private ComposeMail composeMail;
	
	ComposeMailHandler(ComposeMail activity) 
	{
		composeMail = activity;
	}
	
	@Override
	public final void handleMessage(Message message) 
	{
		super.handleMessage(message);
		composeMail.loadContent();
	}
}
