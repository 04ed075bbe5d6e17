/*
 * Decompresses LZX data frame by frame into a sliding window. decodeFrame reads the stream header
 * once, decodes blocks until the frame's bytes are in the window, then copies them out and undoes
 * the E8 translation. Uncompressed blocks are copied byte for byte. Verbatim and aligned blocks
 * carry code lengths, which readLengths decodes through a pretree and buildTable turns into 16-bit
 * lookup tables for symbol. reset must run before the first frame and at each reset point, because
 * it sets the recent offsets and clears the lengths that later deltas build on.
 */
package org.welbeza.android.chmlib;

import java.util.Arrays;

/**
 * Decodes an LZX stream as CHM stores it: 32 KiB frames, each ending on a
 * 16-bit boundary, with the state reset by the caller at reset points.
 */
class LzxDecoder
{
	static final int VERBATIM = 1;

	static final int ALIGNED = 2;

	static final int UNCOMPRESSED = 3;

	static final int[] EXTRA = new int[51];

	static final int[] BASE = new int[51];

	static
	{
		// Extra bits per position slot: 0 for slots 0..3, then i/2 - 1 capped at 17, so slot 10
		// has 4 and slot 40 has 17.
		for(int i = 4; i < 51; i++)
		{
			EXTRA[i] = Math.min(i / 2 - 1, 17);
		}
		for(int i = 1; i < 51; i++)
		{
			// Running sum of slot widths: slots 0..4 start at 0, 1, 2, 3, 4, and slot 5 starts at
			// 6.
			BASE[i] = BASE[i - 1] + (1 << EXTRA[i - 1]);
		}
	}

	byte[] in;

	int inPos;

	long bitBuf;

	int bitsLeft;

	byte[] window;

	/**
	 * Since the window is a power of 2, pos & mask wraps any position into it.
	 */
	int mask;

	/** Bytes decoded since the last reset, and the start of the current frame. */
	long pos, framePos;

	int mainElements;

	int[] mainLens, lengthLens = new int[249], alignedLens = new int[8], preLens = new int[20];

	int[] mainTable = new int[65536], lengthTable = new int[65536], alignedTable = new int[65536], preTable = new int[65536];

	int blockType, blockLength;

	long blockRemaining;

	long r0, r1, r2;

	boolean headerRead;

	int e8Size;

	/** Decodes from in[0], with a window of windowSize bytes (a power of 2). */
	LzxDecoder(byte[] in, long windowSize)
	{
		this.in = in;
		window = new byte[(int) windowSize];
		mask = window.length - 1;
		int bits = Integer.numberOfTrailingZeros(window.length);
		// Size of the main tree: 256 literals plus 8 length headers per position slot; a 2^16
		// window gives 256 + 8*32 = 512.
		mainElements = 256 + 8 * (bits == 21 ? 50 : bits == 20 ? 42 : 2 * bits);
		mainLens = new int[mainElements];
	}

	void reset()
	{
		pos = framePos = 0;
		blockRemaining = 0;
		blockType = 0;
		// The three recent offsets start at 1 after each reset.
		r0 = r1 = r2 = 1;
		headerRead = false;
		// Main and length code lengths arrive as deltas from the previous tree, so they must be
		// zeroed here; aligned and pretree lengths are read whole each time.
		Arrays.fill(mainLens, 0);
		Arrays.fill(lengthLens, 0);
	}

	/** Decodes the next frame of len bytes into out at off. */
	void decodeFrame(byte[] out, int off, int len)
	{
		if(!headerRead)
		{
			headerRead = true;
			// One flag bit, then, if it is set, a 32-bit translation size read as two 16-bit
			// halves.
			e8Size = bits(1) == 0 ? 0 : bits(16) << 16 | bits(16);
		}
		// Frames are counted on from framePos, so they must be decoded in order with their own
		// sizes.
		long end = framePos + len;
		while(pos < end)
		{
			if(blockRemaining <= 0)
			{
				readBlockHeader();
			}
			long start = pos;
			// A block can end inside a frame, and a match can run past stop. blockRemaining can
			// then drop below zero, and the <= 0 test still reads the next header.
			long stop = Math.min(end, pos + blockRemaining);
			while(pos < stop)
			{
				if(blockType == UNCOMPRESSED)
				{
					window[(int) pos++ & mask] = in[inPos++];
				}
				else
				{
					decodeSymbol();
				}
			}
			blockRemaining -= pos - start;
		}
		// arraycopy does not wrap, so this relies on the frame's bytes not crossing the end of the
		// window.
		System.arraycopy(window, (int) framePos & mask, out, off, len);
		translateE8(out, off, len);
		framePos = end;
		// Frames end on a 16-bit boundary.
		bitsLeft &= ~15;
	}

	void readBlockHeader()
	{
		if(blockType == UNCOMPRESSED)
		{
			// After an uncompressed block of odd length, one pad byte is skipped before the next
			// header.
			inPos += blockLength & 1;
		}
		blockType = bits(3);
		// The block length is 24 bits: 16 bits of 0x0001 then 8 bits of 0x00 give 256.
		blockLength = bits(16) << 8 | bits(8);
		blockRemaining = blockLength;
		if(blockType == UNCOMPRESSED)
		{
			// Skip 1 to 16 bits to the next 16-bit boundary; R0, R1, R2 and the data follow as bytes.
			inPos = (inPos * 8 - bitsLeft) / 16 * 2 + 2;
			bitsLeft = 0;
			ChmSeg seg = new ChmSeg(in);
			seg.pos = inPos;
			r0 = seg.getUInt();
			r1 = seg.getUInt();
			r2 = seg.getUInt();
			// The three offsets take 12 bytes; bitsLeft is 0, so the next peek refills from inPos.
			inPos += 12;
			return;
		}
		if(blockType == ALIGNED)
		{
			for(int i = 0; i < 8; i++)
			{
				alignedLens[i] = bits(3);
			}
			buildTable(alignedTable, alignedLens);
		}
		// The main tree's lengths come in two runs, each with its own pretree: first the 256
		// literals, then the match headers.
		readLengths(mainLens, 0, 256);
		readLengths(mainLens, 256, mainElements);
		buildTable(mainTable, mainLens);
		readLengths(lengthLens, 0, 249);
		buildTable(lengthTable, lengthLens);
	}

	/** Reads code lengths first..last-1 as deltas from the previous ones, through the pretree. */
	void readLengths(int[] lens, int first, int last)
	{
		for(int i = 0; i < 20; i++)
		{
			preLens[i] = bits(4);
		}
		buildTable(preTable, preLens);
		for(int x = first; x < last;)
		{
			int z = symbol(preTable, preLens);
			if(z == 17 || z == 18)
			{
				// 17 gives a run of 4..19 zeros and 18 a run of 20..51.
				int run = z == 17 ? 4 + bits(4) : 20 + bits(5);
				for(; run > 0; run--)
				{
					lens[x++] = 0;
				}
			}
			else
			{
				int run = 1;
				// 19 repeats one delta 4 or 5 times; the delta is the next pretree symbol.
				if(z == 19)
				{
					run = 4 + bits(1);
					z = symbol(preTable, preLens);
				}
				// The new length is the old one minus z, modulo 17: an old 3 with z of 5 gives (3
				// - 5 + 17) % 17 = 15.
				int len = (lens[x] - z + 17) % 17;
				for(; run > 0; run--)
				{
					lens[x++] = len;
				}
			}
		}
	}

	void decodeSymbol()
	{
		int m = symbol(mainTable, mainLens);
		if(m < 256)
		{
			window[(int) pos++ & mask] = (byte) m;
			return;
		}
		m -= 256;
		// The low 3 bits are the length header: 7 means more length comes from the length tree,
		// and 2 is added because matches are at least 2 long. For example, m = 256 + 8*4 + 3 gives
		// slot 4 and length 5.
		int length = m & 7;
		if(length == 7)
		{
			length += symbol(lengthTable, lengthLens);
		}
		length += 2;
		int slot = m >> 3;
		long offset;
		if(slot > 2)
		{
			int extra = EXTRA[slot];
			// Offsets count from BASE[slot] minus 2, so slot 4 with an extra bit of 1 gives 4 - 2
			// + 1 = 3.
			offset = BASE[slot] - 2;
			if(blockType == ALIGNED && extra >= 3)
			{
				// In aligned blocks, slots with 3 or more extra bits send their low 3 bits through
				// the aligned tree.
				offset += (bits(extra - 3) << 3) + symbol(alignedTable, alignedLens);
			}
			else
			{
				offset += bits(extra);
			}
			// A new offset pushes the three recent offsets down by one.
			r2 = r1;
			r1 = r0;
			r0 = offset;
		}
		else if(slot == 0)
		{
			offset = r0;
		}
		else if(slot == 1)
		{
			offset = r1;
			// Slots 1 and 2 swap the chosen recent offset with r0.
			r1 = r0;
			r0 = offset;
		}
		else
		{
			offset = r2;
			r2 = r0;
			r0 = offset;
		}
		for(; length > 0; length--, pos++)
		{
			// Copies one byte at a time, so when the offset is shorter than the length the match
			// repeats bytes it has just written.
			window[(int) pos & mask] = window[(int) (pos - offset) & mask];
		}
	}

	/** Undoes the E8 call translation on a decoded frame. */
	void translateE8(byte[] out, int off, int len)
	{
		if(e8Size == 0)
		{
			return;
		}
		// The last 10 bytes of a frame are never translated, and each E8 found passes over 5
		// bytes.
		for(int i = 0; i < len - 10;)
		{
			if((out[off + i] & 0xff) != 0xe8)
			{
				i++;
				continue;
			}
			// cur is the byte's position counted from the last reset.
			int cur = (int) framePos + i;
			int p = off + i + 1;
			int abs = (out[p] & 0xff) | (out[p + 1] & 0xff) << 8 | (out[p + 2] & 0xff) << 16 | out[p + 3] << 24;
			// Only values in [-cur, e8Size) are changed: non-negative ones become abs - cur and
			// negative ones abs + e8Size. For example, cur 100 and abs 150 give 50.
			if(abs >= -cur && abs < e8Size)
			{
				int rel = abs >= 0 ? abs - cur : abs + e8Size;
				out[p] = (byte) rel;
				out[p + 1] = (byte) (rel >> 8);
				out[p + 2] = (byte) (rel >> 16);
				out[p + 3] = (byte) (rel >> 24);
			}
			i += 5;
		}
	}

	/** Fills a 16-bit lookup table from canonical Huffman code lengths. */
	static void buildTable(int[] table, int[] lens)
	{
		// Codes go in order of length and then symbol, each filling 2^(16-len) slots, so a 16-bit
		// peek indexes the symbol directly. Lengths 1, 2, 2 fill 32768, 16384 and 16384 entries,
		// and symbols of length 0 get none.
		int next = 0;
		for(int len = 1; len <= 16; len++)
		{
			for(int s = 0; s < lens.length; s++)
			{
				if(lens[s] == len)
				{
					int end = next + (1 << (16 - len));
					Arrays.fill(table, next, end, s);
					next = end;
				}
			}
		}
	}

	int symbol(int[] table, int[] lens)
	{
		int s = table[peek(16)];
		// Only the code's own length is consumed out of the 16 bits peeked.
		bitsLeft -= lens[s];
		return s;
	}

	/** The next n bits, MSB first from 16-bit little-endian words (zeros past the end). */
	int peek(int n)
	{
		while(bitsLeft < n)
		{
			// Past the end of input, zero words are fed, so reading there never throws.
			int word = inPos + 1 < in.length ? (in[inPos] & 0xff) | (in[inPos + 1] & 0xff) << 8 : 0;
			inPos += 2;
			bitBuf = bitBuf << 16 | word;
			bitsLeft += 16;
		}
		// Returns the top n of the bitsLeft unread bits; bitsLeft is at most 31 here, well within
		// the long.
		return (int) (bitBuf >>> (bitsLeft - n)) & ((1 << n) - 1);
	}

	int bits(int n)
	{
		int v = peek(n);
		bitsLeft -= n;
		return v;
	}
}
