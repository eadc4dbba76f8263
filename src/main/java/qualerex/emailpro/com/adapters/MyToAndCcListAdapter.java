/*
 * Expandable list adapter that shows recipient groups as headers and their addresses as children.
 * Each group object is a key into childMap, whose value is the ArrayList of address strings shown
 * under it. The header arrow is a single ImageView supplied through setArrowView, and it must be
 * set before any group is drawn. Group and child ids are plain positions.
 */
package qualerex.emailpro.com.adapters;

import qualerex.emailpro.com.R;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class MyToAndCcListAdapter extends BaseExpandableListAdapter {

	private Context context;
	private ArrayList groups;
	private HashMap childMap;
	private ImageView arrowView;

	public MyToAndCcListAdapter(Context context, ArrayList groups,
			HashMap childMap) {
		this.context = context;
		this.groups = groups;
		this.childMap = childMap;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Looks up by the group object itself, so every group needs an ArrayList entry in
		// childMap.
		return ((ArrayList) childMap.get(groups.get(groupPosition)))
				.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		String address = (String) getChild(groupPosition,
				childPosition);
		// A recycled row is reused, and a new one is inflated only when none is given.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.to_child, null);
		}
		TextView emailView = (TextView) convertView
				.findViewById(R.id.to_child_list);
		emailView.setText(address);
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return ((ArrayList) childMap.get(groups.get(groupPosition))).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String group = (String) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.to_header, null);
		}
		if (isExpanded) {
			// A rotation of 360 about the x axis looks the same as 0, so expanded shows the arrow
			// as drawn and collapsed shows it flipped vertically. arrowView is one outside view,
			// not part of convertView, so the last group drawn sets its angle.
			arrowView.setRotationX(360);
		} else {
			arrowView.setRotationX(180);
		}
		TextView groupView = (TextView) convertView
				.findViewById(R.id.to_header_list);
		groupView.setText(group);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions that shift when groups change, so they are reported as not stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
		Log.v("MyTo", "Collapse");
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
		Log.v("MyTo", "Expand");
	}

	/**
	 * Must be called before the list first draws a group header, since getGroupView rotates this
	 * view.
	 */
	public final void setArrowView(ImageView arrowView) {
		this.arrowView = arrowView;
	}

}
