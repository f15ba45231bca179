/*
 * Provides string helpers: hex conversion both ways, title-casing, date reformatting, turning a
 * list of maps into a JSONArray, and regex checks on strings. The conversion helpers are static,
 * while the regex checks are instance methods and need a StringUtils object.
 */
package id.go.norsaren.sambara.util;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringUtils {

    /**
     * Each byte becomes two uppercase hex digits followed by the separator, and negative bytes
     * print as their unsigned value. For {0x0A, -1} with " ", the result is "0A FF" because trim
     * drops the trailing space. A non-whitespace separator stays at the end, so ":" gives
     * "0A:FF:". Null or empty input returns "".
     */
    public static String bytesToHex(byte[] bytes, String separator) {
        if (bytes == null || bytes.length < 1) return "";
        StringBuilder sb = new StringBuilder();
        for (Byte b: bytes) {
            sb.append(String.format("%02X" + separator, b));
        }
        return sb.toString().trim();
    }

    public static String toTitleCase(String toConvert) {
        final StringBuffer stringBuffer = new StringBuffer();
        // Only ASCII letter runs match, so digits and punctuation act as word breaks: "hELLO
        // wORLD-x" becomes "Hello World-X".
        final Matcher matcher = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE).matcher(toConvert);
        while (matcher.find())
            matcher.appendReplacement(stringBuffer, matcher.group(1).toUpperCase() + matcher.group(2).toLowerCase());
        return matcher.appendTail(stringBuffer).toString();
    }

    /**
     * The input is parsed with the default locale, but the output is formatted in English. On a
     * ParseException the stack trace is printed and null is returned.
     */
    public static String reformatDate(String strDate, String strInputFormat, String strOutputFormat) {
        String hasil = null;
        SimpleDateFormat sdfSource = new SimpleDateFormat(strInputFormat);
        SimpleDateFormat sdfOutput = new SimpleDateFormat(strOutputFormat, Locale.ENGLISH);
        try {
            hasil = sdfOutput.format(sdfSource.parse(strDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return hasil;
    }

    /**
     * Each pair of characters becomes one byte, so "0aFF" gives {0x0A, (byte) 0xFF}. A string of
     * odd length throws at charAt(i + 1).
     */
    public static byte[] hexToBytes(String hex) {
        int length = hex.length();
        byte[] bytes = new byte[length / 2];
        for (int i = 0; i < length; i += 2) { // move two characters at a time
            bytes [i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return bytes;
    }

    /**
     * The int is written big-endian into four bytes, and the last len/2 of them are kept, so len
     * counts hex digits. For 258 with len 4, the bytes 00 00 01 02 give "0102". A len above 8
     * makes the start index negative and throws.
     */
    public static String intToHex(int value, int len, String separator) {
        final ByteBuffer b = ByteBuffer.wrap(new byte[4]);
        b.putInt(value);
        return StringUtils.bytesToHex(Arrays.copyOfRange(b.array(), 4 - len/2,4), separator);
    }

    /**
     * Each map becomes one JSONObject in list order. A failing put is logged and that key is
     * skipped.
     */
    public static JSONArray toJsonArray(final ArrayList<HashMap<String, String>> list) {
        JSONArray result = new JSONArray();
        for (final HashMap<String, String> map : list) {
            JSONObject nestedObject = new JSONObject();
            for (Map.Entry<String, String> entry : map.entrySet()){
                String key = entry.getKey();
                Object value = entry.getValue();
                try {
                    nestedObject.put(key,value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            result.put(nestedObject);
        }
        return result;
    }

    /**
     * The output is lowercase and space-separated with no trailing space, so {0x0A, -1} gives "0a
     * ff".
     */
    public static String bytesToSpacedHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<bytes.length; i++) {
            if (i > 0) sb.append(" ");
            int v = bytes[i] & 0xFF;
            if (v < 16) sb.append('0');
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }

    /**
     * The pattern uses *, so the empty string passes here and in the other star-based checks.
     */
    public boolean isDigits(String str) {
        Pattern pattern = Pattern.compile("^[0-9]*$");
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    public boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("^[0-9]*$");
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    /**
     * The pattern uses +, so the empty string fails, unlike the other checks.
     */
    public boolean hasNoWhitespace(String str) {
        Pattern pattern = Pattern.compile("^\\S+$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    public boolean isUpperAlpha(String str) {
        Pattern pattern = Pattern.compile("^[A-Z]*$");
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    public boolean isUpperAlphanumeric(String str) {
        Pattern pattern = Pattern.compile("^[A-Z0-9]*$");
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }
}
