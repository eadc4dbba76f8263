/*
 * Filename filter that accepts only readable subdirectories whose names do not start with a dot,
 * so hidden folders are left out.
 */
package qualerex.emailpro.com.adapters;

import java.io.File;
import java.io.FilenameFilter;

final class DirectoryFilter implements FilenameFilter {
	@Override
	public final boolean accept(File dir, String filename) {
		File sel = new File(dir, filename);
		boolean showReadableFile = sel.canRead() && !sel.getName().startsWith(".") && 
				sel.isDirectory();
		return showReadableFile;
	}
}
