/*
 * Lazily builds one shared Device from the ANDROID_ID, the serial number, the stored device id and
 * the Build model and release. Both methods synchronize on the class, so the Device is built only
 * once. updateDeviceId later copies a newly stored device id into it.
 */
package com.nativex.advertiser;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.nativex.common.Log;
import com.nativex.common.UDIDs;

/**
 * Builds the Device once and keeps it; updateDeviceId() reloads the stored device id into it.
 */
public class DeviceManager
{
    private static Device device = null;

    private DeviceManager()
    {
    }

    public static synchronized Device getDeviceInstance(Context context)
    {
        if (device == null)
        {
            UDIDs udids = new UDIDs();
            // A failure reading ANDROID_ID is logged, and the Device is still built without that
            // identifier.
            try
            {
                udids.addUDID("ANDROID_ID", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            }
            catch (Exception e)
            {
                Log.e("DeviceManager: Exception caught while reading ANDROID_ID", e);
            }
            udids.addUDID("SERIAL", SerialNumberFactory.getSerialNumber());
            SharedPreferenceManager.initialize(context.getApplicationContext());
            device = new Device(udids, new SharedPreferenceManager().getDeviceId(), Build.MODEL, Build.VERSION.RELEASE);
        }
        return device;
    }

    public static synchronized void updateDeviceId()
    {
        // Does nothing before the first getDeviceInstance, or while preferences are not
        // initialized.
        if (device != null && SharedPreferenceManager.isInitialized())
        {
            device.setDeviceId(new SharedPreferenceManager().getDeviceId());
        }
    }
}
