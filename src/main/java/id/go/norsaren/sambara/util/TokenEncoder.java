package id.go.norsaren.sambara.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes the token header value: Base64 (NO_WRAP) of the UTF-8 bytes, as the server checks it.
 */
public class TokenEncoder {

    public static String encode(String value) {
        // NO_WRAP leaves out line breaks, which cannot appear in an HTTP header value. A null
        // value throws.
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
