/*
 * Plain Serializable data with no checks: each field starts at the Java default (0 or null) and
 * changes only through its setter, so a screen reading an unset entity gets a width and height of
 * 0, orientation 0 and null html or arguments.
 */
package com.tordetec.appsponsorsdk.model;

/**
 * HTML popup: the page, its size in dp, the Configuration.ORIENTATION_* value the app had, and
 * the external arguments text (Voxel fields).
 */
public class PopupAdActivityEntity extends AdActivityEntity {

    /**
     * Fixed so that an entity serialized into an intent reads back against this class; changing it
     * makes earlier serialized forms unreadable.
     */
    private static final long serialVersionUID = 1L;

    private int orientation;
    private int width;
    private int height;
    private String html;
    private String externalArguments;

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getExternalArguments() {
        return externalArguments;
    }

    public void setExternalArguments(String externalArguments) {
        this.externalArguments = externalArguments;
    }
}
