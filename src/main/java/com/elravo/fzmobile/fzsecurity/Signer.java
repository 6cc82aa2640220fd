package com.elravo.fzmobile.fzsecurity;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Signs request parameters: the MD5 hex of key=value of each pair in key order, followed by the
 * secret. Gives "null" when it can't sign.
 */
public class Signer {

    public String getHash(List<KeyValuePair> pairs, String secret) {
        if (secret == null) {
            return "null";
        }
        List<KeyValuePair> sorted = new ArrayList<KeyValuePair>(pairs);
        Collections.sort(sorted, new Comparator<KeyValuePair>() {
            public int compare(KeyValuePair a, KeyValuePair b) {
                return a.getKey().compareTo(b.getKey());
            }
        });
        StringBuilder text = new StringBuilder();
        for (KeyValuePair pair : sorted) {
            // A missing value is signed as sent: empty
            text.append(pair.getKey()).append('=').append(pair.getValue() == null ? "" : pair.getValue());
        }
        text.append(secret);
        try {
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"))) {
                hash.append(String.format("%02x", b & 0xff));
            }
            return hash.toString();
        } catch (Exception e) {
            return "null";
        }
    }
}
