/*
 * Decodes the base64 X.509 public key as an RSA key and checks the base64 signature with
 * SHA1withRSA over the signed data's UTF-8 bytes.
 */
package com.zf3.billing.google;

import android.text.TextUtils;
import android.util.Base64;

import com.zf3.core.ZLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature against the app's Google Play public key (base64, X.509). The
 * build ships no key, so every purchase is refused.
 */
public class Security
{
	private static final String PUBLIC_KEY = "";

	public static boolean verifyPurchase(String signedData, String signature)
	{
		// An empty or null key, data or signature returns false before any crypto work, with an
		// error logged.
		if (TextUtils.isEmpty(PUBLIC_KEY) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
		{
			ZLog.error("Billing", "verifyPurchase: key, data or signature is missing");
			return false;
		}
		try
		{
			final PublicKey key = KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
			final Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			// False when the signature does not match.
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e)
		{
			// Bad base64, a bad key or an unsupported algorithm also ends here, logged and
			// returning false, so the caller never gets an exception.
			ZLog.error("Billing", "verifyPurchase: " + e);
			return false;
		}
	}
}
