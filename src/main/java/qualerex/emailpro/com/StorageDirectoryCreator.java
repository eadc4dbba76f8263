/*
 * Runnable that makes sure the app's working folders exist. Under the external files directory it
 * handles encrypted, decrypted, attachment, drafts, outbox, sent, compose and temp; under the
 * external cache directory it handles thumbnails. Each name is lowercased before use, so
 * "Encrypted" gives the folder encrypted. A folder is created with mkdirs, which also builds
 * missing parents, and only when it does not already exist. Running it again therefore changes
 * nothing once all folders are present, and it holds no state beyond the CreateAccount whose
 * context supplies the directories.
 */
package qualerex.emailpro.com;

import java.io.File;

final class StorageDirectoryCreator implements Runnable 
{
	private CreateAccount account;
	
	StorageDirectoryCreator(CreateAccount activity)
	{
		account = activity;
	}
	
	@Override
	public final void run() 
	{
		File encrypted = new File(account.context.getExternalFilesDir(null), "Encrypted".toLowerCase());

		if (!encrypted.exists()) 
		{
			encrypted.mkdirs();
		}

		File decrypted = new File(account.context.getExternalFilesDir(null), "Decrypted".toLowerCase());

		if (!decrypted.exists()) 
		{
			decrypted.mkdirs();
		}

		File attachment = new File(account.context.getExternalFilesDir(null), "Attachment".toLowerCase());

		if (!attachment.exists()) 
		{
			attachment.mkdirs();
		}
		
		File draft = new File(account.context.getExternalFilesDir(null), "Drafts".toLowerCase());
		
		if(!draft.exists())
		{
			draft.mkdirs();
		}
		
		File outbox = new File(account.context.getExternalFilesDir(null), "Outbox".toLowerCase());
		
		if(!outbox.exists())
		{
			outbox.mkdirs();
		}
		
		File sent = new File(account.context.getExternalFilesDir(null), "Sent".toLowerCase());
		
		if(!sent.exists())
		{
			sent.mkdirs();
		}

		File composeImageDir = new File(account.context.getExternalFilesDir(null), "Compose".toLowerCase());

		if (!composeImageDir.exists()) 
		{
			composeImageDir.mkdirs();
		}
		
		File tempDir = new File(account.context.getExternalFilesDir(null), "Temp".toLowerCase());
		
		if(!tempDir.exists())
		{
			tempDir.mkdirs();
		}
		
		File thumbnailCache = new File(account.context.getExternalCacheDir(), "Thumbnails".toLowerCase());
		
		if (!thumbnailCache.exists()) 
		{
			thumbnailCache.mkdirs();
		}
	}
}
