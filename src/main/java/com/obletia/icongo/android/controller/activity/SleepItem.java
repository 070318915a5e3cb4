/*
 * Value object for one row of the sleep list: the constructor sets every field and only getters
 * follow, so a changed selection means building new items.
 */
package com.obletia.icongo.android.controller.activity;

/**
 * One sleep mode row of SleepSettingActivity's list. type 0 is a built-in mode, 1 a scene mode.
 */
public class SleepItem {
	private String id;
	private String name;
	private String profilesUserId;
	/**
	 * Drives the mark that SleepViewAdapter shows or hides.
	 */
	private boolean selected;
	private int type;

	public SleepItem(String id, String name, String profilesUserId, boolean selected, int type) {
		this.id = id;
		this.name = name;
		this.profilesUserId = profilesUserId;
		this.selected = selected;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean IsSelected() {
		return selected;
	}

	public int getType() {
		return type;
	}
}
