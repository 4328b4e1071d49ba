/*
 * String keys for the fields of a push intent: action, type, key, value, url and extras.
 */
package com.prilano.talkingkote.push;

interface IntentParams {
	String KEY_ACTION = "key_action";
	String KEY_TYPE = "key_type";
	String KEY_KEY = "key_key";
	String KEY_VALUE = "key_value";
	String KEY_URL = "key_url";
	String KEY_EXTRAS = "key_extras";	
}
