/*
 * Produces the 16-byte encrypted stamp used as the y value of encoded payload queries. encrypt
 * draws a fresh 4-byte random salt, and encryptWithSalt packs the salt and user id into the stamp,
 * then RC4-encrypts it under the MD5 digest of the payload data.
 */
package jp.co.zaltelio.sst.data;

import java.security.MessageDigest;
import java.security.SecureRandom;

import jp.co.zaltelio.crypto.Rc4Cipher;

public final class PayloadEncryptor 
{
	public static byte[] encrypt(final byte[] data, final long userId)
	{
		final SecureRandom random = new SecureRandom();
		final byte[] randomBytes = new byte[4];
		
		random.nextBytes(randomBytes);
		
		return encryptWithSalt(data, randomBytes, userId);
	}
	
	private static byte[] encryptWithSalt(final byte[] data, final byte[] salt, final long userId)
	{
		// Stamp layout: salt in bytes 0-3, user id little-endian in 4-11, checksum little-endian
		// in 12-13, and a big-endian byte sum in 14-15.
		final byte[] stamp = new byte[16];
		System.arraycopy(salt, 0, stamp, 0, 4);
		
		final byte[] rawStamp = new byte[10];
		
		for (int i = 0; i < 8; i++)
		{
			rawStamp[i] = (byte)((userId >>(i * 8)));
		}
		
		int sum = 0;
		
		// Adds the four 16-bit chunks of the user id. For example, 0x0000000100020003 gives
		// 3+2+1+0 = 6, which is stored as 06 00.
		for (int i = 0; i < 4; i++)
		{
			sum += (userId >> (i * 16)) & 0xFFFF;
		}
		
		final int checksum = sum % 10000;

		rawStamp[8] = (byte)(checksum & 0xFF);
		rawStamp[9] = (byte)(checksum >> 8);
		
		System.arraycopy(rawStamp, 0, stamp, 4, rawStamp.length);
		sum = 0;
		
		for (int i = 0; i < 14; i++)
		{
			sum += stamp[i] & 0xFF;
		}
		
		stamp[14] = (byte)(sum >> 8);
		stamp[15] = (byte)(sum);
		
		final MessageDigest digest;
		
		try 
		{
			digest = MessageDigest.getInstance("MD5");
		} 
		catch (Exception exception)
		{
			throw new RuntimeException(exception);
		}
		
		digest.update(data);
		
		final byte[] eKey = digest.digest();
		final byte[] encryptedText = new byte[stamp.length];
		
		final Rc4Cipher cipher = new Rc4Cipher(eKey);
		cipher.process(stamp, 0, encryptedText, 0, stamp.length);
		
		return encryptedText;
		
	}
}
