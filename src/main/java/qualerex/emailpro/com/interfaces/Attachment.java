/*
 * Plain holder pairing a file with a name; both fields are public.
 */
package qualerex.emailpro.com.interfaces;

import java.io.File;

public final class Attachment{
	
	public File file;
	public String name;
}
