/*
 * Holds the stream settings sent to the player and turns them into the JSON that
 * PlayerEngine.setPlayerOptions uses as its connection message, adding action and session_token to
 * it.
 */
package com.belriza.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerOptions {

    private String protocol;
    private int frameRate;
    private int width;
    private int height;
    private int sliceMaxSize;
    private int bitRate;
    /**
     * A Boolean so that null means unset and is left out of the JSON.
     */
    private Boolean intra;
    private String fecType;

    public int getBitRate() {
        return bitRate;
    }

    public String getFecType() {
        return fecType;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getHeight() {
        return height;
    }

    public Boolean getIntra() {
        return intra;
    }

    public String getProtocol() {
        return protocol;
    }

    public int getSliceMaxSize() {
        return sliceMaxSize;
    }

    public int getWidth() {
        return width;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setFecType(String fec) {
        this.fecType = fec;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setIntra(Boolean intra) {
        this.intra = intra;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setSliceMaxSize(int sliceMaxSize) {
        this.sliceMaxSize = sliceMaxSize;
    }

    public void setWidth(int width) {
        this.width = width;
    }
    
    /**
     * Only set values are written: null strings, a null intra and non-positive numbers are
     * skipped. Width and height appear only as a pair, when both are positive. The defaults from
     * connectToVM with a 1080x1920 surface give protocol, bit_rate 1536, fec_type, width 1080 and
     * height 1920.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        if(protocol != null) {
            json.put("protocol", protocol);
        }
        if(frameRate > 0) {
            json.put("frame_rate", frameRate);
        }
        if(sliceMaxSize > 0) {
            json.put("slice_max_size", sliceMaxSize);
        }
        if(bitRate > 0) {
            json.put("bit_rate", bitRate);
        }
        if(intra != null) {
            json.put("intra", intra);
        }
        if(fecType != null) {
            json.put("fec_type", fecType);
        }
        if(width > 0 && height > 0) {
            json.put("width", width);
            json.put("height", height);    
        }
        
        return json;
    }
}
