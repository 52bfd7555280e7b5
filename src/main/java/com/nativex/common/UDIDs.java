/*
 * Keeps an ordered list of identifier entries, each a type/value pair that Gson maps to the JSON
 * fields Type and Value.
 */
package com.nativex.common;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;

public class UDIDs extends ArrayList<UDIDs.UDID> {
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Null values are skipped, but a null type is kept, and a repeated pair is added again.
	 */
	public void addUDID(String type, String value)
	{
		if (value != null) {
			UDID id = new UDID();
			id.setType(type);
			id.setValue(value);
			add(id);
		}
	}
	
	/**
	 * Two lists match only when they have the same size and equal entries at every index, so [A,
	 * B] and [B, A] differ.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof UDIDs) {
			UDIDs arr = (UDIDs) o;
			
			if (arr.size() != this.size()) {
				return false;
			}
			else {
				for (int i=0 ; i<size() ; i++) {
					if (!arr.get(i).equals(this.get(i))) {
						return false;
					}
				}
				return true;
			}
		}
		else {
			return false;
		}
	}

	public class UDID {

	    @SerializedName("Type")
	    private String type;
	    
	    @SerializedName("Value")
	    private String value;
	    
	    @Override
	    public boolean equals(Object o) {
	    	if (o instanceof UDID) {
	    		UDID id = (UDID) o;
	    		// TextUtils.equals treats two nulls as equal, so entries that both have a null
	    		// type still match.
	    		if (TextUtils.equals(id.getType(), this.type) &&
	    			TextUtils.equals(id.getValue(), this.value)) {
	    			return true;
	    		}
	    		else {
	    			return false;
	    		}
	    	}
	    	else {
	    		return false;
	    	}
	    }

	    @Override
	    public int hashCode() {
	    	// Hashes the same two fields that equals compares, so equal entries hash alike.
	    	return Arrays.hashCode(new Object[] { type, value });
	    }
	    
	    public String getType() {
			return type;
		}
		
	    public String getValue() {
			return value;
		}

	    public void setType(String type) {
			this.type = type;
		}
	    
	    public void setValue(String value) {
			this.value = value;
		}
	}
}
