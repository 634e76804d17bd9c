/*
 * Rebuilds the RSA public key from its base64 X.509 form on each call, then verifies the signature
 * over the data's UTF-8 bytes. Any exception is turned into false.
 */
package com.privera.android.horque.iab;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature (SHA1withRSA) against the app's base64 X.509 public key.
 */
public class Security {
    /**
     * False for an empty or unusable key, a missing signature, or a signature that does not match.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The bytes checked must be exactly those that were signed, or a genuine signature
            // fails.
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Missing or unusable key, bad base64, missing or malformed signature
            Log.e("IABUtil/Security", "Purchase verification failed: " + e);
            return false;
        }
    }
}
