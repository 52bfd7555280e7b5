/*
 * Bundles an Android Context with an application key and user id so the three travel as one
 * object; each has a plain getter and setter.
 */
package com.lanrania.sdk.android;

import android.content.Context;

public class SuccessMessageObj {

    /**
     * Held as a strong reference, so this object keeps the Context reachable for as long as it is
     * itself reachable.
     */
    private Context context;
    private String applicationKey;
    private String applicationUserId;

    /**
     * Stores the three arguments as given, with no null checks.
     */
    public SuccessMessageObj(Context context, String applicationKey, String applicationUserId) {
        this.context = context;
        this.applicationKey = applicationKey;
        this.applicationUserId = applicationUserId;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public String getApplicationUserId() {
        return applicationUserId;
    }

    public Context getContext() {
        return context;
    }

    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    public void setApplicationUserId(String applicationUserId) {
        this.applicationUserId = applicationUserId;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
