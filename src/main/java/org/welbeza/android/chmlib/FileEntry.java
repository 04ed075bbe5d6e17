/*
 * Holds one directory record as ChmManager's constructor reads it; retrieveBytes uses section,
 * offset and length to find the entry's bytes.
 */
package org.welbeza.android.chmlib;

/**
 * One entry of the CHM directory: its path and where its bytes lie.
 */
public class FileEntry
{
	public String entryName;

	/** 0 for stored entries, 1 for MSCompressed (LZX) ones. */
	int section;

	/** Offset within the section's (uncompressed) data. */
	long offset;

	long length;

	FileEntry(String entryName, int section, long offset, long length)
	{
		this.entryName = entryName;
		this.section = section;
		this.offset = offset;
		this.length = length;
	}
}
