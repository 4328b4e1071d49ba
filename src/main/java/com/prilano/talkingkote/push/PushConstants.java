/*
 * Names the XML elements and attributes of the push feed, grouped by the element they belong to.
 * The shown parsers read <push> with its <locales>, <notification> and <pushlet> children, and a
 * <locales> element holds <locale> entries of <string> items. TAG_PUSHES names the root element.
 * The nested interfaces let callers write paths such as PushConstants.Push.Locale.TAG_STRING.
 */
package com.prilano.talkingkote.push;

public class PushConstants {
	
	public static final String TAG_PUSHES = "pushes";
	
	/**
	 * Pattern for activation and deactivation dates: year-month-day, a literal T, then 24-hour
	 * time to the second, with no zone.
	 */
	public static final String ACTIVATE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	
	public interface Push {
		
		public static final String TAG = "push";
		
		/**
		 * Read on <locales>; it names the fallback locale id.
		 */
		public static final String ATTRIBUTE_DEFAULT = "default";
		/**
		 * Daily show time written as hour:minute and split on the colon.
		 */
		public static final String ATTRIBUTE_SHOW_TIME = "showTime";
		public static final String ATTRIBUTE_ID = "id";
		public static final String ATTRIBUTE_ACTIVATION_DATE = "activationDate";
		public static final String ATTRIBUTE_DEACTIVATION_DATE = "deactivationDate";
		/**
		 * Optional version code bounds. Empty or absent values take the defaults set in
		 * Push.parseXML.
		 */
		public static final String ATTRIBUTE_MIN_VERSION = "minVersion";
		public static final String ATTRIBUTE_MAX_VERSION = "maxVersion";
		public static final String ATTRIBUTE_TYPE = "type";
		public static final String ATTRIBUTE_TITLE = "title";
		public static final String ATTRIBUTE_MESSAGE = "message";
		
		public static final String TAG_LOCALES = "locales";

		
		
		public interface Notification {
			
			public static final String TAG = "notification";
		
			public static final String ATTRIBUTE_MESSAGE = "message";
			public static final String ATTRIBUTE_TITLE = "title";
			
			public interface Intent { 
				
				public static final String TAG = "intent";
				
				public static final String ATTRIBUTE_ACTION = "action";
				public static final String ATTRIBUTE_TYPE = "type";
				public static final String ATTRIBUTE_URL = "url";

				
				public interface Extras {
					
					public static final String TAG = "extras";
					
					public static final String TAG_EXTRA = "extra";	
					
					public static final String ATTRIBUTE_TYPE = "type";
					public static final String ATTRIBUTE_KEY = "key";
					public static final String ATTRIBUTE_VALUE = "value";
					
				}
			}	
		}
		
		public interface Pushlet {
			
			public static final String TAG = "pushlet";
			
			public interface Sale {
				
				public static final String TAG = "sale";
				
				public static final String ATTRIBUTE_ACTIVATION_DATE = "activationDate";
				public static final String ATTRIBUTE_DEACTIVATION_DATE = "deactivationDate";
				
			}
		}
		
		public interface Locale {
			
			/**
			 * A <locale id="..."> element holds <string name="..."> children whose text is the
			 * translated value.
			 */
			public static final String TAG = "locale";
			public static final String TAG_STRING = "string";
			public static final String ATTRIBUTE_NAME = "name";
			public static final String ATTRIBUTE_ID = "id";
			
		}
	}
}
