/*
 * Carries a tablet full-screen flag and a refresh interval as a long; the constructor sets both
 * and the setters change them one at a time.
 */
package com.lanrania.sdk.android;

public class Settings {

    private boolean tabletFullscreen;
    private long refreshInterval;

    /**
     * Stores both values unchanged; refreshInterval has no range check, so zero or negative values
     * are kept.
     */
    public Settings(boolean tabletFullscreen, long refreshInterval) {
        super();
        this.tabletFullscreen = tabletFullscreen;
        this.refreshInterval = refreshInterval;
    }

    public long getRefreshInterval() {
        return refreshInterval;
    }

    public boolean isTabletFullscreen() {
        return tabletFullscreen;
    }

    public void setRefreshInterval(long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public void setTabletFullscreen(boolean tabletFullscreen) {
        this.tabletFullscreen = tabletFullscreen;
    }

}
