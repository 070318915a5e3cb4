/*
 * Feeds an expandable list from a list of SleepModeGroup: group rows show the title, child rows
 * show a mode name and a selection mark, and every count and lookup reads the shared list when
 * asked, so nothing is cached between redraws.
 */
package com.obletia.icongo.android.controller.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the sleep mode groups and their modes; the selected mode gets a mark. It keeps the
 * caller's list, so the caller refills that list and calls notifyDataSetChanged.
 */
public class SleepViewAdapter extends BaseExpandableListAdapter {
	private LayoutInflater mInflater;
	private List<SleepModeGroup> groups;

	/**
	 * Holds the caller's list by reference; it must not be null, since getGroupCount calls size on
	 * it directly.
	 */
	public SleepViewAdapter(Context context, List<SleepModeGroup> groups) {
		this.mInflater = LayoutInflater.from(context);
		this.groups = groups;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getChilds().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getChilds().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, so they change whenever rows move; hasStableIds returns false
		// to match.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is given and inflates only otherwise; attachToRoot false
		// leaves attaching to the list.
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.sleep_group_item, parent, false);
		TextView tv = (TextView) convertView.findViewById(R.id.tv_sleep_group_name);
		tv.setText(groups.get(groupPosition).getGroupName());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.sleep_child_item, parent, false);
		SleepItem item = (SleepItem) getChild(groupPosition, childPosition);
		TextView tv = (TextView) convertView.findViewById(R.id.tv_sleep_item_name);
		tv.setText(item.getName());
		TextView mark = (TextView) convertView.findViewById(R.id.tv_sleep_item_mark);
		// Set both ways on every call, because a recycled row may still carry the previous item's
		// mark; INVISIBLE rather than GONE keeps the mark's space so the row layout stays the
		// same.
		mark.setVisibility(item.IsSelected() ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	// Children must be selectable, or the list's child click listener never fires.
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
