/*
 * Reads little-endian fields from a byte array for the CHM header, directory, reset table and
 * /#SYSTEM parsers. Every read advances pos, which callers also set directly to jump within the
 * data. Reading past the array throws ArrayIndexOutOfBoundsException.
 */
package org.welbeza.android.chmlib;

import java.nio.charset.StandardCharsets;

/**
 * A little-endian reader over a byte array, from a current position.
 */
class ChmSeg
{
	byte[] data;

	int pos;

	public ChmSeg(byte[] data)
	{
		this.data = data;
	}

	int getUByte()
	{
		return data[pos++] & 0xff;
	}

	int getUShort()
	{
		return getUByte() | getUByte() << 8;
	}

	public long getUInt()
	{
		// Casting to long before the shift stops a high half of 0x8000 or more from making the
		// result negative.
		return getUShort() | (long) getUShort() << 16;
	}

	long getULong()
	{
		return getUInt() | getUInt() << 32;
	}

	/** Reads a variable-length integer: 7 bits a byte, high bit set on all but the last. */
	long getEncInt()
	{
		long value = 0;
		int b;
		do
		{
			b = getUByte();
			// Groups are most significant first: the bytes 0x81 0x05 give 1 << 7 | 5 = 133.
			value = value << 7 | (b & 0x7f);
		}
		while((b & 0x80) != 0);
		return value;
	}

	/** Reads len bytes as UTF-8 text, ending early at a NUL. */
	String getString(int len)
	{
		int end = pos;
		while(end < pos + len && data[end] != 0)
		{
			end++;
		}
		String s = new String(data, pos, end - pos, StandardCharsets.UTF_8);
		// pos always moves by the full len, even when a NUL ends the text early.
		pos += len;
		return s;
	}

	void skip(int n)
	{
		pos += n;
	}

	/** Reads signature.length bytes and returns 0 when they equal the signature. */
	public int compareTo(byte[] signature)
	{
		int diff = 0;
		for(int i = 0; i < signature.length; i++)
		{
			if(diff == 0)
			{
				// Only the first differing byte sets the result; the remaining bytes are still
				// passed over.
				diff = data[pos + i] - signature[i];
			}
		}
		pos += signature.length;
		return diff;
	}

	public static byte[] string2AsciiBytes(String s)
	{
		return s.getBytes(StandardCharsets.US_ASCII);
	}
}
