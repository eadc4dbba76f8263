/*
 * Holds the icon, title, subtitle and checkbox views of one list row.
 */
package qualerex.emailpro.com.adapters;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

final class ViewHolder {
	ImageView iconView;
	TextView titleView;
	TextView subtitleView;
	CheckBox checkBox;
}
