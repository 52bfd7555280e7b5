/*
 * Sorts a caller's untyped option map into the three settings the SDK reads and a string map of
 * public options that is passed on to ad requests. Later setOptions calls add to what earlier ones
 * set, since only keys present in the new map are touched. Typed setters let callers change
 * keywords and single public options directly.
 */
package com.tordetec.appsponsorsdk.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Options of one PopupAd. "zone_type", "precache" and "keywords" are read by the SDK itself;
 * every other option is a public option and goes into each ad request as given.
 */
public class PopupAdOptions {

    private static final String ZONE_TYPE_KEY = "zone_type";
    private static final String PRECACHE_KEY = "precache";
    private static final String KEYWORDS_KEY = "keywords";
    private static final String DEFAULT_ZONE_TYPE = "1";

    private String zoneType = DEFAULT_ZONE_TYPE;
    private Boolean precache = Boolean.FALSE;
    private String keywords;
    private final Map<String, String> publicOptions = new HashMap<String, String>();

    public void setOptions(Map<String, Object> options) {
        if (options == null) {
            return;
        }
        // Each value is turned into text with String.valueOf, so a value of 25 is stored as "25".
        for (Map.Entry<String, Object> option : options.entrySet()) {
            String key = option.getKey();
            Object value = option.getValue();
            if (ZONE_TYPE_KEY.equals(key)) {
                // A null zone type is ignored and the previous value, "1" by default, stays.
                if (value != null) {
                    zoneType = String.valueOf(value);
                }
            } else if (PRECACHE_KEY.equals(key)) {
                // True for "true" in any letter case or for "1"; a null value becomes the text
                // "null" and gives false.
                precache = Boolean.valueOf(String.valueOf(value)) || "1".equals(String.valueOf(value));
            } else if (KEYWORDS_KEY.equals(key)) {
                // Unlike the zone type, a null keywords value clears the earlier keywords.
                keywords = value == null ? null : String.valueOf(value);
            } else {
                // A null value here removes a public option set earlier.
                setPublicOption(key, value == null ? null : String.valueOf(value));
            }
        }
    }

    public String getZoneType() {
        return zoneType;
    }

    public Boolean isPrecache() {
        return precache;
    }

    /**
     * A null value removes the option.
     */
    public void setPublicOption(String key, String value) {
        if (value == null) {
            publicOptions.remove(key);
        } else {
            publicOptions.put(key, value);
        }
    }

    public Map<String, String> getPublicOptions() {
        // Returns the live map, not a copy, so changes made through it change these options.
        return publicOptions;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }
}
