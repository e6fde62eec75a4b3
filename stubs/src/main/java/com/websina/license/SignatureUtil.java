package com.websina.license;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HexFormat;

/**
 * Stand-in for the signing helper of the proprietary licence library com.websina (not on Maven
 * Central). Does the real work with the JDK's crypto: signs the text with the PKCS#8 private key
 * given (RSA, DSA or EC) and returns the signature in hex. It holds no key of its own.
 */
public class SignatureUtil {

	public static String sign(String text, byte[] privateKey) throws Exception {
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKey);
		for (String algorithm : new String[] { "RSA", "DSA", "EC" }) {
			PrivateKey key;
			try {
				key = KeyFactory.getInstance(algorithm).generatePrivate(spec);
			} catch (Exception e) {
				continue; // not a key of this algorithm
			}
			Signature signature = Signature.getInstance("SHA256with" + ("EC".equals(algorithm) ? "ECDSA" : algorithm));
			signature.initSign(key);
			signature.update(text.getBytes("UTF-8"));
			return HexFormat.of().formatHex(signature.sign());
		}
		throw new IllegalArgumentException("Not a PKCS#8 RSA, DSA or EC private key");
	}
}
