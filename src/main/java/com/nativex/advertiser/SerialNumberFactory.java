package com.nativex.advertiser;

import com.nativex.common.Log;

/**
 * Reads the hardware SERIAL number through reflection, so that platforms
 * without the field are still supported.
 */
class SerialNumberFactory 
{
	private static String serialNumber;
	/**
	 * This runs once, when the class is first loaded, and fixes serialNumber for the life of the
	 * process.
	 */
	static
	{
		SerialNumberFactory.initSerialNumberCompatibility();
	}
	
	/**
	 * Returns the hardware device serial number
	 * @return serialNumber (null if unsupported)
	 */
	public static String getSerialNumber(){
		return serialNumber;
	}
	
	/**
	 * Initializes the serial number from android.os.Build.SERIAL if it is available
	 */
	private static void initSerialNumberCompatibility(){
		
		try {
			final Class<?> buildClass = Class.forName("android.os.Build");
			    if(buildClass!=null){
					// SERIAL is a static field, so the object passed to get is not used. Any
					// failure below leaves serialNumber null.
					final String sn = (String)buildClass.getField("SERIAL").get(buildClass); 
					Log.d("Serial Number is: " +sn);
					serialNumber = sn;
			    }
			}
		    catch(ClassNotFoundException e){
		    	Log.d("android.os.Build does not exist.  Cannot get SERIAL number.");
		    } 
		    catch(SecurityException e){
		    	Log.d("A security exception prevented the Serial Number from being retrieved.");
		    } 
		    catch(NoSuchFieldException e){
		    	Log.d("Serial Number field does not exist;  Must be an older os version.");
		    } 
		    catch (Exception e){
		        Log.d("Serial Number not found; Must be an older os version.");
		    }
		
	}	
	
	
}
