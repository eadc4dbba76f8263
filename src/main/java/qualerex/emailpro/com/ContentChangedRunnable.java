/*
 * Posted runnable that tells the inbox's shared envelope loader that its content changed.
 */
package qualerex.emailpro.com;

final class ContentChangedRunnable implements Runnable
{

    @Override
    public void run()
    {
        InboxList.envelopeLoader.onContentChanged();
    }
}
