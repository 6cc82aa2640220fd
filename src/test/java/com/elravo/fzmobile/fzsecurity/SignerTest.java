/*
 * Checks Signer.getHash: the pairs are sorted by key and joined as key=value, the secret is
 * appended, and the result is the MD5 digest as 32 lowercase hex digits.
 */
package com.elravo.fzmobile.fzsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

public class SignerTest {

	@Test
	public void signsThePairsInKeyOrderWithTheSecret() throws Exception {
		Signer signer = new Signer();
		String hash = signer.getHash(Arrays.asList(new KeyValuePair("b", "2"), new KeyValuePair("a", "1")), "s");
		// Input order b then a still gives a=1b=2, followed by the secret s.
		byte[] digest = MessageDigest.getInstance("MD5").digest("a=1b=2s".getBytes(StandardCharsets.UTF_8));
		assertEquals(String.format("%032x", new BigInteger(1, digest)), hash);
		assertEquals(hash, signer.getHash(Arrays.asList(new KeyValuePair("a", "1"), new KeyValuePair("b", "2")), "s"));
		assertNotEquals(hash, signer.getHash(Arrays.asList(new KeyValuePair("a", "1"), new KeyValuePair("b", "2")), "t"));
		// A null secret yields the string "null", not an exception.
		assertEquals("null", signer.getHash(Arrays.asList(new KeyValuePair("a", "1")), null));
	}
}
