package com.nativex.monetization.manager;

import android.content.res.AssetManager;

import com.nativex.monetization.enums.Language;
import com.nativex.monetization.enums.StringResources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Loads localized strings from asset XML files into one static map shared by the whole SDK.
 */
public class StringsManager {
    private static HashMap<String, String> stringResourcesMap = null;

    /**
     * Get the value for a given to string key.
     *
     * @param key The SDK key for which we want to retrieve a value.
     * @return Returns the localized String value for the given key or an empty string if no key found.
     */
    public static String getString(StringResources key) {
        if (stringResourcesMap == null) {
            // First use loads the language saved in preferences, so the shared context must
            // already be set.
            SharedPreferenceManager pref = new SharedPreferenceManager();
            Language language = Language.getEnum(pref.getLanguge());
            initialize(language);
        }

        String stringKey = key.toString();
        // Keys missing from both files give an empty string, never null.
        String ret = stringResourcesMap.get(stringKey);
        if (ret == null) {
            ret = "";
        }
        return ret;
    }

    /**
     * Initialize the string manager with the strings of the required language.
     *
     * @param language The Language enum.
     */
    public static void initialize(Language language) {
        // A fresh map, so strings of the previously loaded language are dropped.
        stringResourcesMap = new HashMap<String, String>();

        //First parse the string of the predefined language (from the SDK strings)
        parseStringsFromXml(language.toString(), false);

        //The partner strings file will only override existing strings. This means if several languages are being used, only strings overriden in the partner string file will be translated.
        final String partnerStringName = Language.PARTNER_STRINGS.toString();
        // Must run after the language file, because partner strings only replace keys that file
        // already added.
        parseStringsFromXml(partnerStringName, true);
    }

    /**
     * Run through the xml and add all strings.
     */
    private static void parseStringsFromXml(String assetFileName, boolean isPartnerFile) {
        InputStream inputStream = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            AssetManager assetManager = MonetizationSharedDataManager.getContext().getAssets();
            inputStream = assetManager.open(assetFileName);
            parser.setInput(new InputStreamReader(inputStream));

            int eventType = parser.getEventType();

            String currentName = null;
            boolean inString = false;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        // Only the first attribute is checked; a string element whose first
                        // attribute is not name is skipped.
                        if (name.equals("string") && parser.getAttributeCount() > 0) {
                            String attributeName = parser.getAttributeName(0);
                            if (attributeName.equals("name")) {//we are in a string node
                                currentName = parser.getAttributeValue(0);
                                inString = true;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        if (inString) {
                            String value = parser.getText();
                            if (isPartnerFile) {
                                //If partner file, will override existing strings only.
                                if (stringResourcesMap.containsKey(currentName)) {
                                    stringResourcesMap.put(currentName, value);
                                }
                            } else {//Otherwise, insert the string.
                                stringResourcesMap.put(currentName, value);
                            }
                            // Only the first text event after a string tag is taken.
                            inString = false;
                            currentName = null;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (FileNotFoundException fnfe) {
            //A missing partner strings file is fine, the publisher does not need to use such file; only missing language files are reported
            if (!assetFileName.equals(Language.PARTNER_STRINGS.toString())) {
                // Errors are only printed; the map keeps whatever was parsed before the failure,
                // and lookups for the rest return "".
                fnfe.printStackTrace();
            }
        } catch (Exception e) {
            //for all unexpected exceptions, print the stack trace. 
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
