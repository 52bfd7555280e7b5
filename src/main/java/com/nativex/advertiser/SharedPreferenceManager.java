package com.nativex.advertiser;

import android.content.Context;
import android.content.SharedPreferences;

import com.nativex.common.Log;

/**
 * Stores meta data using android SharedPreferences
 */
public class SharedPreferenceManager 
{
	
	/**
	 * One store is shared by all instances. Instance methods use it without a null check, so
	 * initialize must run first. isFirstRun catches only ClassCastException, so it throws if
	 * initialize has not run.
	 */
	private static SharedPreferences sharedPreferences;
	
	/**
	 * Initializes the PreferenceManager with the given ApplicationContext,
	 * unless it is already initialized.
	 * @param appContext the Android ApplicationContext
	 */
	public static void initialize(Context appContext)
	{
		// A later call with a different context keeps the first preferences.
		if(sharedPreferences == null)
		{
			sharedPreferences = appContext.getSharedPreferences("com.nativex.advertiser", Context.MODE_PRIVATE);
		}
	}
	
	public static boolean isInitialized()
	{
		return sharedPreferences != null;
	}
	
	/**
	 * Drops the preferences reference so that it can be initialized again later
	 */
	public static void release()
	{
		sharedPreferences = null;
	}
	
	/**
	 * Returns the device Id (GUID) if it exists
	 * @return String deviceId
	 */
	public String getDeviceId(){
		
		String deviceId = null;
		try
		{
			// Returns null when no id is stored, or when any exception is caught.
			if(sharedPreferences.getString("DeviceIdString", null) != null){
				deviceId = sharedPreferences.getString("DeviceIdString", null);
				Log.i("DeviceId was found in shared preferences.  This is a known device.");				
			}else
			{
				Log.i("DeviceId was not found in shared preferences. Generating a new id.");
			}		
		}
		catch(Exception e)
		{
			Log.d("SharedPreferencesManager: Unexpected exception caught in getDeviceId()");
			e.printStackTrace();
		}
		return deviceId;
	}
	
	protected boolean isFirstRun()
	{
		boolean isFirstRun = false;
		try
		{
			// A missing FirstRun key counts as a first run. A stored non-boolean value gives
			// false.
			isFirstRun = sharedPreferences.getBoolean("FirstRun", true);
			if( isFirstRun ){
				Log.i("Run Status: Application is running for first time!");
			}else
			{
				Log.i("Run Status: This is not a first run of the application.");
			}
		} catch (ClassCastException cce)
		{
			Log.e("Class Cast Exception in module isFirstRun: " + cce);
			isFirstRun = false;
		}
		return isFirstRun;		
	}
	
	/**
	 * Returns the start date of external tracking from storage (in milliseconds).
	 * Returns -1 if none exists. Returns -2 if error occurs.
	 * @return The external tracking start date in milliseconds
	 */
	public long loadExternalTrackingDeviceDate() 
	{
		//read the external tracking device date from the store
		long externalTrackingDate;
		try
		{
	    	// A stored -1 cannot be told apart from a missing value.
	    	externalTrackingDate = sharedPreferences.getLong("ExternalTrackingDeviceDate", -1L);    	
		}
		catch(Exception e)
		{
			Log.e("SharedPreferenceManager: Exception caught while loading external tracking start date", e);
	    	externalTrackingDate = -2L;
		}
	    return externalTrackingDate;

	}
	public long loadExternalTrackingLastTrackTime()
	{
		//read the external tracking last track time from the store; -1 if none, -2 on error
		long externalTrackingLastTrackTime;
		try
		{
			externalTrackingLastTrackTime = sharedPreferences.getLong("ExternalTrackingLastTrackTime", -1L);    	
		}
		catch(Exception e)
		{
			Log.e("SharedPreferenceManager: Exception caught while storing external tracking track time", e);
			externalTrackingLastTrackTime = -2L;
		}
	    return externalTrackingLastTrackTime;
	}
	
	public void removeExternalTrackingRecord()
	{
		try
		{
	    	SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.remove("ExternalTrackingDeviceDate");
			editor.remove("ExternalTrackingLastTrackTime");
			// Both keys are removed in one commit, so they disappear together.
			editor.commit();
		}
		catch(Exception e)
		{
			Log.e("SharedPreferenceManager: Exception caught while erasing external tracking data", e);
		}
	}
	
	/**
	 * Stores the start date of external tracking
	 * @param epochMilliseconds the start date in milliseconds
	 */
	public void storeExternalTrackingDeviceDate(long epochMilliseconds){
		try
		{
	    	SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putLong("ExternalTrackingDeviceDate", epochMilliseconds);
			editor.commit();
		}
		catch(Exception e)
		{
			Log.e("SharedPreferenceManager: Exception caught while storing external tracking start date", e);
		}
	}
	
	public void storeLastTrackTime(long time){
		try
		{
	    	SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putLong("ExternalTrackingLastTrackTime", time);
			editor.commit();
		}
		catch(Exception e)
		{
			Log.e("SharedPreferenceManager: Exception caught while storing external tracking track time", e);
		}
	}
	
	/**
	 * Stores the Device Id to be used for device identification
	 * @param deviceId the device GUID
	 */
	public void storeW3iDeviceId(String deviceId)
	{
		try
		{
	    	SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("DeviceIdString", deviceId);
			editor.commit();
			// Called after commit returns. If edit or putString throws, this call is skipped and
			// the exception is only logged.
			DeviceManager.updateDeviceId();
		}
		catch(Exception e)
		{
			Log.e("SharedPreferenceManager: Exception caught while storing DeviceId", e);
		}
	}
	
}
