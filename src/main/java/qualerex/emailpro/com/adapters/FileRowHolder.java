/*
 * Holds the icon, title and checkbox views of one file row.
 */
package qualerex.emailpro.com.adapters;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

final class FileRowHolder {
	ImageView iconView;
	TextView titleView;
	CheckBox checkBox;
}
