package org.cocos2dx.google.iab.util;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verifies that purchase data was signed with the app's licensing key.
 */
public class Security {
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * True only when the signature is a SHA1withRSA signature of signedData under the base64
	 * X.509 public key; false on empty input or any failure.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// An empty argument fails at once, before any key parsing.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
			return false;
		// Malformed base64, a bad key or unusable signature bytes all throw, and every case ends
		// as false.
		try {
			PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
					.generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(key);
			// The signature is checked against the UTF-8 bytes of signedData.
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}
}
