package com.prilano.talkingkote.statistics;

import com.prilano.talkingkote.util.StringUtils;

import java.util.Calendar;

/*
 * Class to define a purchase transaction
 * 
 * 
 */
public class TransactionEvent {

	private double mPrice;
	private String mAffiliation;
	private String mId;
	private String mProductCategory;
	private String mProductName;

	private String mSKU;

	/**
	 * TransactionEvent contructor Initialise class fields via parameter
	 * 
	 * @param affiliation
	 *            TransactionEvent Affiliation
	 * @param price
	 *            full price 
	 * @param productName
	 *            TransactionEvent product name
	 * @param productSKU
	 *            TransactionEvent product SKU
	 * @param productCategory
	 *            TransactionEvent product Category
	 */
	public TransactionEvent(String affiliation, double price,
			String productSKU, String productName,
			String productCategory) {
		
	
		// A zero price is allowed. Only a negative one is rejected.
		if (price < 0) {
			throw new IllegalArgumentException("invalid price " + price);
		}
		mPrice = price;
		
		// All four strings must be non-empty. The SKU also forms the id below.
		if(StringUtils.anyNullOrEmpty(affiliation, productSKU, productName, productCategory)){
			throw new IllegalArgumentException("one of the paramaters is empty or null ");
		}
		mAffiliation = affiliation;

		mSKU = productSKU;
		mProductName = productName;
		mProductCategory = productCategory;

		Calendar cal = Calendar.getInstance();
		// Id is SKU, "_" and the current time in milliseconds. For example, SKU "coins_100" at
		// 1000 ms gives "coins_100_1000". logTransaction uses this id for both the transaction and
		// its item.
		mId = mSKU + "_" + Long.toString(cal.getTimeInMillis());
	}

	public String getAffiliation() {
		return mAffiliation;
	}

	public double getPrice() {
		return mPrice;
	}

	public String getId() {
		return mId;
	}

	public String getSKU() {
		return mSKU;
	}

	public String getCategory() {
		return mProductCategory;
	}

	public String getName() {
		return mProductName;
	}
}
