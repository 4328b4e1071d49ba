package com.prilano.talkingkote.statistics;

/**
 * This class is to identify handleMessage() method calls sent to is Handler
 * 
 * It contains pairs of unique identifier for corresponding action and its implementation
 *
 */
enum MessageType {
	/** start GA and so on */
	START(1),
	/** log a new event to GA and so on */
	EVENT(3),
	/** log a referrer event to GA and mark referrers as sent */
	REFERRER_EVENT(4),
	/** log a closing of session to GA */
	STOP(100),
	/** log transaction to GA */
	TRANSACTION(5);

	MessageType(int val) {
		mValue = val;
	}

	/**
	 * Maps Message.what back to a type by linear scan. Values need not be contiguous but must stay
	 * unique, since the first match wins. An unknown value throws instead of returning null.
	 */
	public static MessageType fromInt(int val) {
		for (MessageType type : MessageType.values()) {
			if (type.getValue() == val)
				return type;
		}
		throw new IllegalArgumentException("unknown value " + val);
	}

	public int getValue() {
		return mValue;
	}

	private int mValue;
}
