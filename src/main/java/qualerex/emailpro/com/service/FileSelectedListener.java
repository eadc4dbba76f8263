/*
 * Callback that receives the files chosen in FileBrowserDialog when OK is pressed.
 */
package qualerex.emailpro.com.service;

import java.util.ArrayList;

public interface FileSelectedListener {

	void onFilesSelected(ArrayList files);
}
