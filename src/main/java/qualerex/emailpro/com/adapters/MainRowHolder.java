package qualerex.emailpro.com.adapters;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * References to one message row's views, including the toggle, checkbox, icons and color tag.
 */
final class MainRowHolder {
	TextView dateView;
	ImageView secureIcon;
	ImageView indicatorView;
	TextView spacingView;
	TextView senderView;
	TextView subjectView;
	ToggleButton toggleButton;
	CheckBox checkBox;
	ImageView colorTag;
	ImageView attachmentIcon;
}
