/*
 * Builds the tree in one pass over tags matched by a regular expression, with no HTML parser; text
 * outside tags is ignored. current is the node that takes new entries, last is the most recent
 * entry added to it, and a stack keeps the enclosing node for each open UL. entry gathers PARAM
 * values between an opening OBJECT and its closing tag.
 */
package org.welbeza.android.chmlib;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses an .hhc sitemap into a tree of HhcNode: each OBJECT of type text/sitemap is an entry,
 * and a UL that follows an entry holds its children. Tags and names match in any letter case.
 */
public class HhcParser
{
	private static final Pattern TAG = Pattern.compile("<(/?)(\\w+)([^>]*)>");

	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");

	private HhcNode root = new HhcNode();

	public HhcParser(String content)
	{
		Deque<HhcNode> parents = new ArrayDeque<HhcNode>();
		HhcNode current = root;
		HhcNode last = null;
		HhcNode entry = null;
		Matcher tag = TAG.matcher(content);
		while (tag.find())
		{
			String name = tag.group(2).toLowerCase();
			boolean closing = tag.group(1).length() > 0;
			if (name.equals("ul"))
			{
				if (!closing)
				{
					parents.push(current);
					// A UL right after an entry makes that entry the parent; a UL with no entry
					// before it keeps adding to the current node.
					if (last != null)
					{
						current = last;
					}
				}
				else if (!parents.isEmpty())
				{
					// An extra closing UL with nothing on the stack is ignored, so current stays
					// where it is.
					current = parents.pop();
				}
				// After any UL, a further UL nests under current rather than under an earlier
				// entry.
				last = null;
			}
			else if (name.equals("object"))
			{
				// An entry joins the tree only at the closing OBJECT. OBJECTs of any other type
				// never set entry, so they add nothing.
				if (closing && entry != null)
				{
					current.addChild(entry);
					last = entry;
					entry = null;
				}
				else if (!closing && "text/sitemap".equalsIgnoreCase(attribute(tag.group(3), "type")))
				{
					entry = new HhcNode();
				}
			}
			else if (name.equals("param") && entry != null)
			{
				String param = attribute(tag.group(3), "name");
				if ("name".equalsIgnoreCase(param))
				{
					entry.name = attribute(tag.group(3), "value");
				}
				else if ("local".equalsIgnoreCase(param))
				{
					entry.local = attribute(tag.group(3), "value");
				}
			}
		}
	}

	/* The value of the attribute with that name in a tag's attribute text, or null. */
	private static String attribute(String attributes, String name)
	{
		Matcher m = ATTRIBUTE.matcher(attributes);
		while (m.find())
		{
			if (m.group(1).equalsIgnoreCase(name))
			{
				return m.group(2);
			}
		}
		return null;
	}

	public HhcNode getRoot()
	{
		return root;
	}
}
