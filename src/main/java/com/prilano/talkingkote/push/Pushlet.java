/*
 * Reads a "pushlet" element from a pull parser that is already positioned inside a push, and
 * declares the bundle keys used for sale information.
 */
package com.prilano.talkingkote.push;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Pushlet {
    private static final String TAG = Pushlet.class.getSimpleName();
    private final Bundle mParams;

    private Pushlet(Bundle params) {
        mParams = params;
    }

    public boolean run(Context context) {
        return true;
    }

    /**
     * Events are consumed until the closing "pushlet" tag, which leaves the parser on that end tag
     * for the caller.
     */
    public static Pushlet parseXML(XmlPullParser xpp) throws IOException, XmlPullParserException {
        boolean isFinished = false;
        Bundle saleParams = null;
        while (!isFinished) {
            int eventType = xpp.next();
            switch(eventType) {

                case XmlPullParser.START_TAG:
                    String startTag = xpp.getName();
                    if (startTag.equalsIgnoreCase("pushlet")) {
                        // Inside the switch, this continue moves the while loop on to the next
                        // event and skips the break.
                        continue;
                    } else if (startTag.equalsIgnoreCase("sale")) {

                    } else {

                    }
                    break;

                case XmlPullParser.END_TAG:
                    if (xpp.getName().equalsIgnoreCase("pushlet")) {
                        isFinished = true;
                    }
                    break;
            }
        }
        return new Pushlet(saleParams);
    }

    /**
     * Declares the name of the sale bundle and the keys for its start date, end date and products.
     */
    public interface SaleInfo {
        public static final String SALES_BUNDLE_NAME = "sales_bundle";
        public static final String KEY_START_DATE = "key_start_date";
        public static final String KEY_END_DATE = "key_end_date";
        public static final String KEY_PRODUCTS = "key_products";
    }
}
