/*
 * Pairs a group title with its rows; the list is kept as passed, not copied, so changes the caller
 * makes to it show through getChilds.
 */
package com.obletia.icongo.android.controller.activity;

import java.util.List;

/**
 * A titled group of sleep modes in SleepSettingActivity's list.
 */
public class SleepModeGroup {
	private String groupName;
	private List<SleepItem> childs;

	public SleepModeGroup(String groupName, List<SleepItem> childs) {
		this.groupName = groupName;
		this.childs = childs;
	}

	public String getGroupName() {
		return groupName;
	}

	public List<SleepItem> getChilds() {
		return childs;
	}
}
