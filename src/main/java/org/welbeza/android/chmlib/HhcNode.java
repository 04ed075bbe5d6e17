/*
 * A node of the tree that HhcParser builds. addChild sets the back link, so isRoot is true only
 * for nodes never added to another node, such as the parser's root.
 */
package org.welbeza.android.chmlib;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the table of contents: a name, the page it opens and the entries below it.
 */
public class HhcNode
{
	String name = "";

	String local;

	private HhcNode parent;

	private List<HhcNode> children = new ArrayList<HhcNode>();

	void addChild(HhcNode child)
	{
		child.parent = this;
		children.add(child);
	}

	public String getName()
	{
		return name;
	}

	/** "/" and the page; "/" alone for an entry without a page. */
	public String getLocal()
	{
		// addPages treats a result of just "/" as no page.
		return "/" + (local == null ? "" : local);
	}

	public List<HhcNode> getChildren()
	{
		return children;
	}

	public HhcNode getParent()
	{
		return parent;
	}

	public boolean isRoot()
	{
		return parent == null;
	}
}
