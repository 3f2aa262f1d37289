package jp.co.zaltelio.sst.data;

import java.security.MessageDigest;
import java.security.SecureRandom;

import jp.co.zaltelio.crypto.Rc4Cipher;

public final class PayloadEncryptor 
{
	public static byte[] encrypt(final byte[] args, final long ts)
	{
		final SecureRandom random = new SecureRandom();
		final byte[] randomBytes = new byte[4];
		
		random.nextBytes(randomBytes);
		
		return encryptWithSalt(args, randomBytes, ts);
	}
	
	private static byte[] encryptWithSalt(final byte[] args, final byte[] salt, final long ts)
	{
		final byte[] stamp = new byte[16];
		System.arraycopy(salt, 0, stamp, 0, 4);
		
		final byte[] rawStamp = new byte[10];
		
		for (int i = 0; i < 8; i++)
		{
			rawStamp[i] = (byte)((ts >>(i * 8)));
		}
		
		int sum = 0;
		
		for (int i = 0; i < 4; i++)
		{
			sum += (ts >> (i * 16)) & 0xFFFF;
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
		
		digest.update(args);
		
		final byte[] eKey = digest.digest();
		final byte[] encryptedText = new byte[stamp.length];
		
		final Rc4Cipher cipher = new Rc4Cipher(eKey);
		cipher.process(stamp, 0, encryptedText, 0, stamp.length);
		
		return encryptedText;
		
	}
}
