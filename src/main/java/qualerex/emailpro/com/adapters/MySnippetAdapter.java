/*
 * Builds the rows of a navigation list from NavItem entries. Header items get a section header;
 * the rest get a menu row. Items with an icon value below 2 show only their label with left
 * padding. Others also show the icon, the item count and a colour tag taken from
 * ColorPalette.colors at the item's position. Each call inflates a fresh row and does not reuse
 * convertView.
 */
package qualerex.emailpro.com.adapters;

import qualerex.emailpro.com.R;
import qualerex.emailpro.com.interfaces.NavItem;
import qualerex.emailpro.com.cache.ColorPalette;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MySnippetAdapter extends ArrayAdapter {

	private final Context context;
	private final ArrayList items;


	public MySnippetAdapter(Context context, ArrayList items) {
		super(context, R.layout.section_listview_item, items);
		this.context = context;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (!((NavItem) items.get(position)).isHeader()) {
			rowView = inflater.inflate(R.layout.section_listview_item, parent,
					false);
			// 2. Get icon
			ImageView imageView = (ImageView) rowView
					.findViewById(R.id.menurow_icon);
			TextView titleView = (TextView) rowView
					.findViewById(R.id.menurow_title);
			TextView counterView = (TextView) rowView
					.findViewById(R.id.menurow_counter);
			ImageView colorTag = (ImageView) rowView
					.findViewById(R.id.menurow_color_tag);
			// 3. Set the text for textView
			if (((NavItem) items.get(position)).getIconRes() < 2) {
				colorTag.setVisibility(View.GONE);
				imageView.setVisibility(View.GONE);
				counterView.setVisibility(View.GONE);
				titleView.setPadding(8, 0, 0, 0);
				titleView.setText(((NavItem) items.get(position)).getLabel());

			} else {
				// getPosition indexes ColorPalette.colors directly, so it must stay within that
				// array's length.
				colorTag.setBackgroundColor(ColorPalette.colors[((NavItem) items
						.get(position)).getPosition()]);
				imageView
						.setImageResource(((NavItem) items.get(position)).getIconRes());
				// The count is turned into text first, e.g. 12 becomes "12", because setText with
				// a plain int would be read as a string resource id.
				counterView.setText(Integer
						.toString(((NavItem) items.get(position)).getCount()));
				titleView.setText(((NavItem) items.get(position)).getLabel());
			}
		} else {
			rowView = inflater
					.inflate(R.layout.section_header, parent, false);
			TextView sectionView = (TextView) rowView
					.findViewById(R.id.section_header);
			sectionView.setText(((NavItem) items.get(position)).getLabel());
		}

		// 4. Return Row view
		return rowView;
	}
}
