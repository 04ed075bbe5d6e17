/*
 * Tests HhcParser on a small table of contents written in mixed letter case. Also tests
 * JChmReader's previous and next navigation, which it builds from the parsed tree of the shared
 * reader instance.
 */
package org.welbeza.android.chmlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HhcParserTest
{
	/**
	 * The site-properties object must not become a node; Folder has no Local value and nests Inner
	 * in its own UL.
	 */
	static final String HHC = "<object type=\"text/site properties\"><param name=\"Name\" value=\"ignored\"></object>"
			+ "<ul><li><OBJECT TYPE=\"Text/Sitemap\"><PARAM NAME=\"name\" VALUE=\"Intro\"><param name=\"LOCAL\" value=\"a b.htm#top\"></OBJECT>"
			+ "<LI><object type=\"text/sitemap\"><param name=\"Name\" value=\"Folder\"></object>"
			+ "<UL><li><object type=\"text/sitemap\"><param name=\"Name\" value=\"Inner\"><param name=\"Local\" value=\"sub/in.htm\"></object></UL>"
			+ "<li><object type=\"text/sitemap\"><param name=\"Name\" value=\"Last\"><param name=\"Local\" value=\"last.htm\"></object></ul>";

	@Test
	public void parsesTreeInAnyLetterCase()
	{
		HhcNode root = new HhcParser(HHC).getRoot();
		assertTrue(root.isRoot());
		assertEquals(3, root.getChildren().size());
		assertEquals("Intro", root.getChildren().get(0).getName());
		// Local values gain a leading "/" and keep spaces and the #fragment.
		assertEquals("/a b.htm#top", root.getChildren().get(0).getLocal());
		HhcNode folder = root.getChildren().get(1);
		// An entry without a Local value gets "/".
		assertEquals("/", folder.getLocal());
		assertEquals("/sub/in.htm", folder.getChildren().get(0).getLocal());
		assertEquals(folder, folder.getChildren().get(0).getParent());
		assertEquals("Last", root.getChildren().get(2).getName());
	}

	@Test
	public void prevAndNextFollowTocOrderFromEncodedUrls()
	{
		JChmReader reader = JChmReader.getInstance();
		reader.setHhcParser(new HhcParser(HHC));
		String prefix = reader.getURLPrefix();
		// "+" and "%23" in a requested URL are decoded to a space and "#" before matching; Folder,
		// whose local is only "/", is skipped, so the page after Intro is Inner.
		assertEquals(prefix + "/sub/in.htm", reader.getNextURL(prefix + "/a+b.htm%23top"));
		assertEquals(prefix + "/a b.htm#top", reader.getPrevURL(prefix + "/sub/in.htm"));
		// The path match ignores letter case.
		assertEquals(prefix + "/last.htm", reader.getNextURL(prefix + "/SUB/in.htm"));
		// The last page has no next page, which gives null.
		assertNull(reader.getNextURL(prefix + "/last.htm"));
		assertNull(reader.getPrevURL(prefix + "/a+b.htm"));
	}
}
