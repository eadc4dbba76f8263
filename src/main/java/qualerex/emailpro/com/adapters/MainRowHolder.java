package qualerex.emailpro.com.adapters;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * References to one message row's views, including the toggle, checkbox, flag icon and color tag.
 */
final class MainRowHolder {
	TextView counterView;
	ImageView iconView;
	ImageView secondIconView;
	TextView titleView;
	TextView subtitleView;
	TextView dateView;
	ToggleButton toggleButton;
	CheckBox checkBox;
	ImageView flagIcon;
	ImageView colorTag;
}
