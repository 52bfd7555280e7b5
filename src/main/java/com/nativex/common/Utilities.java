/*
 * Static helpers used across the SDK: an empty-string test, a percent-encoder for URLs, and a
 * bitmap decoder that takes a stream. The encoder walks the text one character at a time and turns
 * only unsafe characters into UTF-8 escapes. The decoder logs any failure and returns null, so
 * callers see one failure value for a missing stream, a bad stream or data that is not an image.
 */
package com.nativex.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class Utilities
{
    /**
     * Besides the reserved and unreserved URL characters, '%' is in this set, so an existing
     * escape such as %20 is copied as it is and not encoded a second time.
     */
    private static final String URL_SAFE_CHARACTERS = "-._~:/?#[]@!$&'()*+,;=%";

    private Utilities()
    {
    }

    public static boolean stringIsEmpty(String value)
    {
        // A string of spaces is not empty here; only null and "" are.
        return value == null || value.length() == 0;
    }

    /**
     * Percent-encodes the characters that may not appear in a URL (spaces, non-ASCII text), and
     * keeps the scheme, host, separators and any escapes already present.
     */
    public static String encodeUrl(String url)
    {
        if (url == null)
        {
            return null;
        }
        StringBuilder encoded = new StringBuilder(url.length());
        for (int i = 0; i < url.length(); i++)
        {
            char c = url.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || URL_SAFE_CHARACTERS.indexOf(c) >= 0)
            {
                encoded.append(c);
                continue;
            }
            // A high surrogate is encoded together with the char after it, so a character outside
            // the BMP becomes its full four UTF-8 bytes; for example, a space gives %20 and 'é'
            // gives %C3%A9.
            int end = i + 1;
            if (Character.isHighSurrogate(c) && end < url.length())
            {
                end++;
            }
            try
            {
                for (byte b : url.substring(i, end).getBytes("UTF-8"))
                {
                    // Masking with 0xff turns the signed byte into 0–255 so that %02X prints two
                    // hex digits; the byte -61 prints as C3.
                    encoded.append('%').append(String.format("%02X", b & 0xff));
                }
            }
            catch (UnsupportedEncodingException e)
            {
                encoded.append(c);
            }
            // Moves past the second char of a surrogate pair; the loop's i++ then lands on the
            // first char not yet read.
            i = end - 1;
        }
        return encoded.toString();
    }

    /**
     * @return the decoded bitmap, or null when the stream is null or holds no image
     */
    public static Bitmap decodeStream(InputStream in)
    {
        if (in == null)
        {
            return null;
        }
        try
        {
            // BitmapFactory returns null for data it cannot decode; anything it throws is caught
            // below.
            return BitmapFactory.decodeStream(in);
        }
        catch (Exception e)
        {
            Log.e("Utilities: failed to decode the image stream", e);
            return null;
        }
    }
}
