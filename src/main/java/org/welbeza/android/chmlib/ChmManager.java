/*
 * Opens a CHM file and reads its entries. The constructor checks the ITSF header, finds the
 * directory and walks its PMGL chunks into a list of FileEntry; any failure leaves that list
 * empty. retrieveBytes reads stored entries straight from the file. For the compressed section it
 * loads the control data and reset table on first use, then LZX-decodes from the reset point
 * before the entry. getTitle and getHomePage stay null until initMetaData has run. All reads move
 * one shared RandomAccessFile position, which is why the reading methods are synchronized.
 */
package org.welbeza.android.chmlib;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the directory of a CHM file and the entries stored in it, stored as
 * they are (section 0) or LZX-compressed (section 1, MSCompressed).
 */
public class ChmManager
{
	static final String MSCOMPRESSED = "::DataSpace/Storage/MSCompressed/";

	private final String filePath;

	private RandomAccessFile file;

	private final List<FileEntry> entries = new ArrayList<FileEntry>();

	/** File offset of section 0, where entry offsets start. */
	private long contentStart;

	private String title;

	private String homePage;

	/** Compressed section: its content entry, reset table, block size and blocks per reset. */
	private FileEntry content;

	private long[] resetTable;

	private long uncompressedLength, blockLength, blocksPerReset, windowSize;

	public ChmManager(String path)
	{
		filePath = path;
		try
		{
			file = new RandomAccessFile(path, "r");
			// A file shorter than 0x60 bytes makes readFully throw, and the catch then leaves no
			// entries.
			ChmSeg itsf = new ChmSeg(read(0, 0x60));
			if(itsf.compareTo(ChmSeg.string2AsciiBytes("ITSF")) != 0)
			{
				// Not a CHM file: the entry list stays empty.
				return;
			}
			long version = itsf.getUInt();
			// The signature and version took bytes 0..8, so skipping 0x40 lands on 0x48, where the
			// directory's offset and length are stored.
			itsf.skip(0x48 - 8);
			long dirOffset = itsf.getULong();
			long dirLength = itsf.getULong();
			// From version 3 on, section 0's offset is the next field, at 0x58; for earlier
			// versions it is taken as the end of the directory.
			contentStart = version >= 3 ? itsf.getULong() : dirOffset + dirLength;

			// ITSP fields: header length at 8, chunk size at 16, chunk count at 44.
			ChmSeg itsp = new ChmSeg(read(dirOffset, 0x54));
			itsp.skip(8);
			long headerLength = itsp.getUInt();
			itsp.skip(4);
			int chunkSize = (int) itsp.getUInt();
			itsp.skip(24);
			long chunks = itsp.getUInt();
			byte[] pmgl = ChmSeg.string2AsciiBytes("PMGL");
			for(long i = 0; i < chunks; i++)
			{
				// Chunk i starts headerLength + i * chunkSize past the directory start; for
				// example, with 0x54 and 4096, chunk 2 starts at 0x54 + 8192.
				ChmSeg chunk = new ChmSeg(read(dirOffset + headerLength + i * chunkSize, chunkSize));
				// Chunks with any other signature are skipped; only PMGL chunks are read for
				// entries.
				if(chunk.compareTo(pmgl) != 0)
				{
					continue;
				}
				// The field after the signature is the free space at the chunk's end, so entries
				// stop before it; for example, 4096 with 100 free stops at 3996. Skipping 12 more
				// bytes reaches the first entry, at 20.
				int end = chunkSize - (int) chunk.getUInt();
				chunk.skip(12);
				// Each entry is an encoded name length, the name bytes, then encoded section,
				// offset and length.
				while(chunk.pos < end)
				{
					String name = chunk.getString((int) chunk.getEncInt());
					int section = (int) chunk.getEncInt();
					long offset = chunk.getEncInt();
					entries.add(new FileEntry(name, section, offset, chunk.getEncInt()));
				}
			}
		}
		catch(Exception e)
		{
			// A failed read or parse leaves no entries rather than a partial list, so findFile
			// then returns null for every path.
			entries.clear();
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<FileEntry> enumerateFiles()
	{
		return entries;
	}

	/** Finds an entry by path, regardless of case; null if absent. */
	public FileEntry findFile(String path)
	{
		for(FileEntry fe : entries)
		{
			// This is a linear scan where the first match wins, so of two names that differ only
			// in case, the earlier one is found.
			if(fe.entryName.equalsIgnoreCase(path))
			{
				return fe;
			}
		}
		return null;
	}

	/** The entry's text as UTF-8, or null. */
	public synchronized String retrieveFile(FileEntry fe)
	{
		byte[] bytes = retrieveBytes(fe);
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	/** The entry's bytes, or null if they can't be read. */
	public synchronized byte[] retrieveBytes(FileEntry fe)
	{
		try
		{
			if(fe.section == 0)
			{
				// Section 0 bytes are stored unchanged at contentStart plus the entry offset.
				return read(contentStart + fe.offset, (int) fe.length);
			}
			if(fe.section != 1)
			{
				// Only sections 0 and 1 are read; any other section gives null.
				return null;
			}
			if(fe.length == 0)
			{
				return new byte[0];
			}
			if(resetTable == null)
			{
				// Loaded once. resetTable is assigned last, so if loading fails it stays null and
				// the next compressed read tries again.
				initCompressed();
			}
			// Example with blocks of 32768 and 2 blocks per reset: offset 100000 and length 50000
			// give first 3 and last 4, so start is 2. Blocks 2..4 decode into 98304 bytes, and the
			// entry is copied from 34464 to 84464.
			int first = (int) (fe.offset / blockLength);
			int last = (int) ((fe.offset + fe.length - 1) / blockLength);
			// The LZX state carries over from block to block between resets, so decoding has to
			// begin at the reset point at or before the first block.
			int start = first - (int) (first % blocksPerReset);
			long from = resetTable[start];
			// The compressed data for blocks start..last runs up to the start of block last+1, or
			// to the end of the content when last is the final block.
			long to = last + 1 < resetTable.length ? resetTable[last + 1] : content.length;
			// content.offset counts from section 0, so the compressed data lies at contentStart
			// plus that offset.
			LzxDecoder lzx = new LzxDecoder(read(contentStart + content.offset + from, (int) (to - from)), windowSize);
			byte[] out = new byte[(int) ((last - start + 1) * blockLength)];
			for(int b = start; b <= last; b++)
			{
				// Block start is always a reset point, so the decoder is reset before its first
				// frame.
				if(b % blocksPerReset == 0)
				{
					lzx.reset();
				}
				// The final block may be short: its length is whatever remains of
				// uncompressedLength.
				lzx.decodeFrame(out, (int) ((b - start) * blockLength), (int) Math.min(blockLength, uncompressedLength - b * blockLength));
			}
			int at = (int) (fe.offset - start * blockLength);
			return Arrays.copyOfRange(out, at, at + (int) fe.length);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/** Reads the LZXC control data and the reset table of the compressed section. */
	private void initCompressed() throws IOException
	{
		// Both tables are read through retrieveBytes. If the reset table is missing, its bytes are
		// null, the first getUInt below throws, and the outer retrieveBytes returns null.
		ChmLzxcControlData control = new ChmLzxcControlData(new ChmSeg(retrieveBytes(findFile(MSCOMPRESSED + "ControlData"))));
		ChmSeg table = new ChmSeg(retrieveBytes(findFile(MSCOMPRESSED
			+ "Transform/{7FC28940-9D31-11D0-9B27-00A0C91E9C7C}/InstanceData/ResetTable")));
		// Reset table header: block count at 4, table offset at 12, uncompressed length at 16,
		// block length at 32; the per-block compressed offsets start at the table offset.
		table.skip(4);
		long[] offsets = new long[(int) table.getUInt()];
		table.skip(4);
		int tableOffset = (int) table.getUInt();
		uncompressedLength = table.getULong();
		table.skip(8);
		blockLength = table.getULong();
		table.pos = tableOffset;
		for(int i = 0; i < offsets.length; i++)
		{
			offsets[i] = table.getULong();
		}
		windowSize = control.windowSize;
		// For example, a reset interval of 0x10000 with blocks of 0x8000 gives 2. max keeps the
		// value at least 1, so the modulo in retrieveBytes never divides by zero.
		blocksPerReset = Math.max(1, control.resetInterval / blockLength);
		content = findFile(MSCOMPRESSED + "Content");
		// This has to be set last, because it is the flag retrieveBytes checks.
		resetTable = offsets;
	}

	/** Reads /#SYSTEM for the title (code 3) and the default topic (code 2). */
	public synchronized void initMetaData()
	{
		FileEntry fe = findFile("/#SYSTEM");
		byte[] system = fe == null ? null : retrieveBytes(fe);
		if(system == null)
		{
			return;
		}
		ChmSeg seg = new ChmSeg(system);
		// The first 4 bytes are skipped; after them come records of 2-byte code, 2-byte length and
		// data.
		seg.skip(4);
		// A trailing piece too short for a code and a length ends the loop.
		while(seg.pos + 4 <= system.length)
		{
			int code = seg.getUShort();
			int length = seg.getUShort();
			if(code == 2)
			{
				// A later record with the same code overwrites the earlier one.
				homePage = seg.getString(length);
			}
			else if(code == 3)
			{
				title = seg.getString(length);
			}
			else
			{
				seg.skip(length);
			}
		}
	}

	public String getTitle()
	{
		return title;
	}

	public String getHomePage()
	{
		return homePage;
	}

	public String getFilePath()
	{
		return filePath;
	}

	/**
	 * Reads exactly length bytes at an absolute offset; readFully throws EOFException if the file
	 * ends first.
	 */
	private byte[] read(long at, int length) throws IOException
	{
		byte[] b = new byte[length];
		file.seek(at);
		file.readFully(b);
		return b;
	}
}
