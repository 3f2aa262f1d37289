/*
 * Decodes a byte buffer into one Payload. The first byte selects the type and the next three bytes
 * give a little-endian slot; the rest depends on the type. Type 0 reads 9 bytes into
 * EncodedDataV2, and types 3 and 4 read 13 bytes into EncodedDataV3 or EncodedDataV4. Type 1 reads
 * an 8-byte header and a 7-byte footer into SstMatchingData, type 2 reads length-prefixed text
 * into TextData, and any other type yields SimpleData. A short read throws PayloadException, and
 * any trailing bytes are ignored.
 */
package jp.co.zaltelio.sst.data;

import java.io.ByteArrayInputStream;

/**
 * データ送信した文字列をバイナリ解析する
 * 
 *
 */
public final class PayloadParser
{
	public static final class PayloadException extends Exception
	{
		public PayloadException() {}
		
		public PayloadException(String string) 
		{
			super(string);
		}
	}
	
	/**
	 * Reads little-endian: with length 2, the bytes 03 01 give 0x0103 = 259. The lengths used here
	 * (1 to 3 bytes) always give a non-negative value.
	 */
	private static int readInt(final ByteArrayInputStream in, final int length) throws PayloadException
	{
		final byte[] buffer = new byte[length];
		
		if (in.read(buffer, 0, length) != length)
		{
			throw new PayloadException("data length error");
		}
		
		int value = 0;
		
		for (int i = 0; i < length; i++)
		{
			value |= ((buffer[i + 0] & 0xff) << (8 * i));
		}
		
		return value;
	}
	
	/**
	 * Each byte becomes the char with the same 0-255 value, so 0xE3 becomes U+00E3 and no
	 * multi-byte decoding takes place.
	 */
	private static String readString(final byte[] buffer, final int length)
	{
		final StringBuffer stringBuffer = new StringBuffer();
		
		for (int i = 0; i < length; i++)
		{
			stringBuffer.append(String.valueOf((char)(buffer[i + 0] & 0xff)));
		}
		
		return stringBuffer.toString();
	}
	
	public static Payload parse(final byte[] buffer) throws PayloadException
	{
		final ByteArrayInputStream in = new ByteArrayInputStream(buffer);
		final int type = readInt(in, 1);
		
		Payload payload;
		
		switch(type)
		{
			case 1:
				{
					final int slot = readInt(in, 3);
					final byte[] headerByte = new byte[8];
					final byte[] footerByte = new byte[7];
					
					if (in.read(headerByte, 0, 8) != 8)
					{
						throw new PayloadException("data length error");
					}
					
					if (in.read(footerByte, 0, 7) != 7)
					{
						throw new PayloadException("data length error");
					}
					
					{
						// The high bit of the first footer byte becomes the flag: 0x85 gives true
						// and 0x05 gives false.
						final boolean flag = (footerByte[0] & 0x80) != 0;
						
						payload = new SstMatchingData(slot, headerByte, footerByte, flag);
					}
				}
				break;
				
			case 2:
				{
					final int slot = readInt(in, 3);
					// A two-byte little-endian length, from 0 to 65535, precedes the text bytes.
					final int length = readInt(in, 2);
					final byte[] textByte = new byte[length];
					
					if (in.read(textByte, 0, length) != length)
					{
						throw new PayloadException("data length error");
					}
					
					final String text = readString(textByte, textByte.length);
					
					payload = new TextData(slot, text);
				}
				break;
				
			case 0:
				{
					final int slot = readInt(in, 3);
					final byte[] data = new byte[9];
					
					if (in.read(data, 0, 9) != 9)
					{
						throw new PayloadException("data length error");
					}
					
					payload = new EncodedDataV2(slot, data); 
				}
				break;
				
			case 3:
				{
					final int slot = readInt(in, 3);
					final byte[] data = new byte[13];
					
					if (in.read(data, 0, 13) != 13)
					{
						throw new PayloadException("data length error");
					}
					
					payload = new EncodedDataV3(slot, data); 
				}
				break;
				
			case 4:
				{
					final int slot = readInt(in, 3);
					final byte[] data = new byte[13];
					
					if (in.read(data, 0, 13) != 13)
					{
						throw new PayloadException("data length error");
					}
					
					payload = new EncodedDataV4(slot, data);
				}
				break;
				
			default:
				{
					// Unknown type codes still consume the three slot bytes, and the type value is
					// kept for getType.
					final int slot = readInt(in, 3);
	
					payload = new SimpleData(type, slot);
				}
				break;
		}
		
		return payload;
	}
}
