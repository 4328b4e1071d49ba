/*
 * Holds one sound entry read from a JSON object and writes it back under the same two keys, so a
 * round trip through toJSON keeps the name and the opened flag.
 */
package com.prilano.talkingkote.sounds;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of sounds/sounds.json: {"name": file name under sounds/, "opened": boolean}.
 */
public class Joke {

	private static final String NAME = "name";
	private static final String OPENED = "opened";

	private final String name;
	private boolean opened;

	public Joke(JSONObject json) throws JSONException {
		// getString throws JSONException when "name" is missing, so an entry without a name cannot
		// be built.
		this.name = json.getString(NAME);
		// A missing or non-boolean "opened" value counts as not opened.
		this.opened = json.optBoolean(OPENED, false);
	}

	public String getName() {
		return name;
	}

	public boolean isOpened() {
		return opened;
	}

	public void setIsOpened(boolean opened) {
		this.opened = opened;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(NAME, name);
		json.put(OPENED, opened);
		return json;
	}
}
