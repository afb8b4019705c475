/*
 * Stand-in for the platform's com.platform.util.RSAUtil, the licence decryption. It ships no private
 * key, so no licence can ever be decrypted: licence install always refuses.
 */
package com.platform.util;

import java.security.PrivateKey;

public class RSAUtil {

	/** No key is shipped with this stand-in. */
	public static final String PRIVATEKEY = "";

	/** There is no key to read: always null. */
	public static PrivateKey getPrivateKey(String key) {
		return null;
	}

	public static String decrypt(PrivateKey key, String cipherText) {
		throw new IllegalStateException("没有可用的私钥");
	}
}
