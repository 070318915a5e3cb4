/*
 * Wraps one entry of a user list; a missing "userProfile" becomes an empty object, so every
 * profile field takes its default instead of failing.
 */
package com.obletia.icongo.android.model.bll;

import com.obletia.icongo.android.model.util.UserProfile;

import org.json.JSONObject;

/**
 * A user the owner shares air conditioners with (reply of command 5377).
 * JSON keys: "userProfile" (a UserProfile object), "userName" (defaults to the profile's UserName).
 */
public class AirconUser {

	private UserProfile userProfile;
	private String userName;

	public AirconUser(JSONObject j) {
		JSONObject p = j.optJSONObject("userProfile");
		userProfile = new UserProfile(p == null ? new JSONObject() : p);
		// Without "userName" the profile's name is used, which is "" if the profile has none.
		userName = j.optString("userName", userProfile.UserName);
	}

	public UserProfile getUserProfile() {
		return userProfile;
	}

	public String getUserName() {
		return userName;
	}
}
