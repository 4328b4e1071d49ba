/*
 * Names event parameters and affiliation store names used when building statistics events; Events
 * copies RESULT and the push id name into its event definitions.
 */
package com.prilano.talkingkote.statistics;

/** 
 * This interface contains a list of constants to store statistic parameters names 
 *
 */
public interface EventParameters {

	/**
	 * Separate from Affiliation.OFFERWALL, which has a different value; inside Affiliation the
	 * simple name resolves to the nested constant.
	 */
	public final static String OFFERWALL = "oferwall";

	public final static String MONEY = "money";

	/**
	 * In StatisticsManager, a TransactionEvent's affiliation becomes the transaction's store name.
	 */
	interface Affiliation {
		public final static String GET_JAR = "GetJar";
		public final static String GOOGLE_PLAY = "Google Play";
		public final static String OFFERWALL = "Offerwall";		
	}
	
	public static final String ANIMATION = "anim";

	public static final String PARAMETER_PUSH_ID = "push_id";

	public static final String RESULT = "result";

	public static final String LENGTH = "length";

	public static final String APP = "app";
	
	public static final String METHOD = "method";
}
