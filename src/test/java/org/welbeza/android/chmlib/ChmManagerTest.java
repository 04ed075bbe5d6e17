/*
 * Checks how ChmManager reads CHM test resources: listing and extracting every entry, the table of
 * contents, the metadata, and lookup that ignores letter case. open resolves a resource name on
 * the test classpath to a file path, which is what the ChmManager constructor takes.
 */
package org.welbeza.android.chmlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

/**
 * Checks ChmManager against test books made by make-test-chm.sh, whose
 * .sha256 listings hold what enum_chmLib lists and extract_chmLib writes.
 */
public class ChmManagerTest
{
	static ChmManager open(String name) throws Exception
	{
		// Going through toURI and File decodes escapes such as %20, which the URL's own getPath
		// would keep.
		return new ChmManager(new File(ChmManagerTest.class.getResource("/" + name).toURI()).getPath());
	}

	@Test
	public void entriesMatchChmLib() throws Exception
	{
		for(String name : new String[] { "book.chm", "big.chm" })
		{
			ChmManager cm = open(name);
			List<String> expected = new ArrayList<String>();
			try(InputStream in = getClass().getResourceAsStream("/" + name + ".sha256"))
			{
				Scanner s = new Scanner(in, "UTF-8");
				while(s.hasNextLine())
				{
					expected.add(s.nextLine());
				}
			}
			List<String> actual = new ArrayList<String>();
			for(FileEntry fe : cm.enumerateFiles())
			{
				byte[] bytes = cm.retrieveBytes(fe);
				// Every listed entry must be retrievable, including folders and special entries.
				assertNotNull(fe.entryName, bytes);
				String hash = "-";
				// Only ordinary files, whose names start but don't end with "/", are hashed; other
				// entries get "-", so each line keeps the form name, length, hash.
				if(fe.entryName.startsWith("/") && !fe.entryName.endsWith("/"))
				{
					hash = "";
					for(byte b : MessageDigest.getInstance("SHA-256").digest(bytes))
					{
						// %02x keeps the leading zero of each byte, so the hash is always 64 hex
						// digits.
						hash += String.format("%02x", b);
					}
				}
				actual.add(fe.entryName + " " + bytes.length + " " + hash);
			}
			// Lists compare by position, so the listing order must match as well.
			assertEquals(name, expected, actual);
		}
		// The last page lies past the first reset interval (2 blocks of 32 KiB).
		FileEntry last = open("big.chm").findFile("/p3.htm");
		assertEquals(1, last.section);
		assertTrue(last.offset > 65536);
	}

	@Test
	public void opensBookAsReaderMainDoes() throws Exception
	{
		ChmManager cm = open("book.chm");
		String toc = null;
		for(FileEntry fe : cm.enumerateFiles())
		{
			// The first entry ending in .hhc, in any letter case, is taken as the table of
			// contents.
			if(fe.entryName.toLowerCase().endsWith(".hhc"))
			{
				toc = cm.retrieveFile(fe);
				break;
			}
		}
		assertTrue(toc.contains("value=\"Chapters\""));
		assertTrue(toc.indexOf("ch1.htm") < toc.indexOf("ch2.htm"));
		// Title and home page are read only after initMetaData has run.
		cm.initMetaData();
		assertEquals("Test Book", cm.getTitle());
		assertEquals("index.htm", cm.getHomePage());
		ChmManager big = open("big.chm");
		big.initMetaData();
		assertEquals("Big Test Book", big.getTitle());
		assertEquals("index.htm", big.getHomePage());
	}

	@Test
	public void findFileIgnoresCase() throws Exception
	{
		ChmManager cm = open("book.chm");
		FileEntry fe = cm.findFile("/CH2.HTM");
		assertEquals("/ch2.htm", fe.entryName);
		byte[] page = cm.retrieveBytes(fe);
		// ISO-8859-1 maps each byte to one char, so this finds "café" only if the page stores é as
		// the single byte 0xE9.
		assertTrue(new String(page, StandardCharsets.ISO_8859_1).contains("caf\u00e9"));
		// Lookups with different letter case return the same bytes, and an unknown name gives
		// null.
		assertArrayEquals(page, cm.retrieveBytes(cm.findFile("/ch2.htm")));
		assertNull(cm.findFile("/missing.htm"));
	}
}
