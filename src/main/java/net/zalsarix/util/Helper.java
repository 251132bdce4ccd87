/*
 * Small static helpers: a network connectivity check, sequential string substitution, and SHA-1
 * hashing whose digest convertToHex turns into lowercase hex.
 */
package net.zalsarix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class Helper {

    /**
     * Check if device is online
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as online.
        if(netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Applies each pair in HashMap iteration order. When one replacement's output contains another
     * key, the result depends on that order.
     */
    public static String strReplace(String str, HashMap<String, String> forReplace) {
        if (forReplace != null) {
            for(Map.Entry<String, String> entry : forReplace.entrySet()) {
                str = str.replace(entry.getKey(), entry.getValue());
            }
        }
        return str;
    }

    public static String sha1(String in) {
        byte[] digest;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.reset();
            // getBytes() uses the platform default charset, so the hash of non-ASCII input depends
            // on that charset.
            byte[] buffer = in.getBytes();
            md.update(buffer);
            digest = md.digest();
        } catch (Exception e){
            return "";
        }
        return convertToHex(digest);
    }
    /**
     * Writes two lowercase hex digits per byte, high half first. The mask drops the sign-extension
     * bits, so byte 0xAF gives "af".
     */
    private static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9)) {
                    buf.append((char) ('0' + halfbyte));
                }
                else {
                    buf.append((char) ('a' + (halfbyte - 10)));
                }
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }



}
