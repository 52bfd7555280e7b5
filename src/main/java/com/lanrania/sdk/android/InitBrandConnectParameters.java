/*
 * Holds an application key and an application user id as a mutable pair that the constructor sets
 * and plain getters and setters read and change.
 */
package com.lanrania.sdk.android;

public class InitBrandConnectParameters {

    private String applicationKey;
    private String applicationUserId;

    /**
     * Stores both arguments as given, with no null or empty check.
     */
    public InitBrandConnectParameters(String applicationKey, String applicationUserId) {
        this.applicationKey = applicationKey;
        this.applicationUserId = applicationUserId;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public String getApplicationUserId() {
        return applicationUserId;
    }

    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    public void setApplicationUserId(String applicationUserId) {
        this.applicationUserId = applicationUserId;
    }

}
