/*
 * Holds the reader's state for the whole process, reached through getInstance: the open
 * ChmManager, its table of contents, the current TOC node, the last URL, the shelf name and the
 * text encoding. The first setChmManager call binds a loopback ServerSocket and starts a daemon
 * thread. That thread serves one connection at a time through serve, which reads chmManager on
 * each request, so swapping the book changes what the next page gets. The URL helpers build
 * addresses under the port's prefix and step through the TOC order for prev and next.
 */
package org.welbeza.android.chmlib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The one reader of the open book. It holds the book, its table of contents and the reading
 * position, and serves the book's entries over HTTP on localhost for the viewer's WebView.
 */
public class JChmReader
{
	private static JChmReader instance = new JChmReader();

	private String filePath;

	private ChmManager chmManager;

	private int port;

	private ServerSocket server;

	private HhcParser hhcParser;

	private HhcNode currentNode;

	private String lastUrl = "";

	private String bookNameInShelf = "";

	private String encoding = "UTF8";

	public static JChmReader getInstance()
	{
		return instance;
	}

	public boolean isReading(String filePath)
	{
		// Throws NullPointerException for a null argument; it returns false before any book is
		// set.
		return filePath.equals(this.filePath);
	}

	/**
	 * Makes cm the open book, drops the previous book's table of contents and starts the reading
	 * service on the port unless it already runs.
	 */
	public synchronized void setChmManager(String filePath, ChmManager cm, int port)
	{
		this.filePath = filePath;
		chmManager = cm;
		// Clears the TOC so that prev and next do not walk the previous book's pages.
		setHhcParser(null);
		// Once a server runs, the port passed to later calls is ignored and getPort keeps the
		// first one.
		if (server == null)
		{
			this.port = port;
			try
			{
				// Bound to the loopback address with a backlog of 50.
				server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
				Thread service = new Thread(new Runnable()
				{
					public void run()
					{
						while (true)
						{
							try
							{
								// Connections are handled one after another, so a slow client
								// holds up the next.
								Socket s = server.accept();
								try
								{
									serve(s);
								}
								finally
								{
									s.close();
								}
							}
							catch (Exception e)
							{
								// a client went away or sent a malformed request; serve the next one
							}
						}
					}
				});
				service.setDaemon(true);
				service.start();
			}
			catch (IOException e)
			{
				// If binding fails, server stays null so a later call tries again; port still
				// holds the value that failed.
				server = null;
			}
		}
	}

	/**
	 * Answers one GET with the entry at the request's decoded path, less any query or anchor.
	 * Text is decoded with the reader's encoding and sent as UTF-8; a missing entry gets 404.
	 */
	private void serve(Socket s) throws IOException
	{
		// ISO-8859-1 maps each byte to one char, so percent-escapes reach URLDecoder unchanged.
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
		String request = in.readLine();
		// Headers are read and dropped up to the blank line; a request body is never read.
		for (String header = in.readLine(); header != null && header.length() > 0; header = in.readLine())
		{
		}
		String[] parts = request == null ? new String[0] : request.split(" ");
		// Uses one local copy, so findFile and retrieveBytes use the same manager even if the book
		// is swapped meanwhile.
		ChmManager cm = chmManager;
		byte[] body = null;
		String type = null;
		if (parts.length > 1 && cm != null)
		{
			// For example, /CH1.HTM%23top?x=1 decodes to /CH1.HTM#top?x=1, and everything from the
			// first ? or # is cut, leaving /CH1.HTM. URLDecoder also turns + into a space.
			String path = URLDecoder.decode(parts[1], "UTF-8").replaceAll("[?#].*", "");
			FileEntry fe = cm.findFile(path);
			body = fe == null ? null : cm.retrieveBytes(fe);
			// The type is guessed from the name's extension, such as text/html for .htm, and is
			// null when unknown.
			type = URLConnection.guessContentTypeFromName(path);
		}
		if (type == null)
		{
			type = "application/octet-stream";
		}
		else if (type.startsWith("text/") && body != null)
		{
			try
			{
				// Re-encodes text from the reader's encoding: with ISO-8859-1 the byte 0xE9
				// becomes é and is sent as C3 A9.
				body = new String(body, encoding).getBytes("UTF-8");
				type += "; charset=UTF-8";
			}
			catch (UnsupportedEncodingException e)
			{
				// sent as stored
			}
		}
		// A missing book, a request with no path, a missing entry and an unreadable one all get
		// 404.
		String status = body == null ? "404 Not Found" : "200 OK";
		if (body == null)
		{
			body = status.getBytes("ISO-8859-1");
			type = "text/plain";
		}
		OutputStream out = s.getOutputStream();
		// Content-Length with Connection: close tells the client where the body ends.
		out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(body);
		out.flush();
	}

	public String getFilePath()
	{
		return chmManager == null ? null : chmManager.getFilePath();
	}

	public String getBookTitle()
	{
		return chmManager == null ? null : chmManager.getTitle();
	}

	public void setLastUrl(String lastUrl)
	{
		this.lastUrl = lastUrl;
	}

	public String getLastUrl()
	{
		return lastUrl;
	}

	public void setBookNameInShelf(String bookNameInShelf)
	{
		this.bookNameInShelf = bookNameInShelf;
	}

	public String getBookNameInShelf()
	{
		return bookNameInShelf;
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public int getPort()
	{
		return port;
	}

	public String getURLPrefix()
	{
		return "http://localhost:" + port;
	}

	public String getHomepageURL()
	{
		String home = chmManager == null ? null : chmManager.getHomePage();
		// Without a home page the URL is the bare root, which is served only if the book has an
		// entry named "/".
		return getURLPrefix() + "/" + (home == null ? "" : home);
	}

	public void setHhcParser(HhcParser hhcParser)
	{
		this.hhcParser = hhcParser;
		// A new TOC also moves the current node to its root; null clears both.
		currentNode = hhcParser == null ? null : hhcParser.getRoot();
	}

	public HhcParser getHhcParser()
	{
		return hhcParser;
	}

	public HhcNode getCurrentNode()
	{
		return currentNode;
	}

	public void setCurrentNode(HhcNode currentNode)
	{
		this.currentNode = currentNode;
	}

	public String getCurrentNodeURL(HhcNode node)
	{
		return getURLPrefix() + node.getLocal();
	}

	public String getPrevURL(String url)
	{
		return neighbourURL(url, -1);
	}

	public String getNextURL(String url)
	{
		return neighbourURL(url, 1);
	}

	/* The page step places from url in the table of contents' order, or null past either end. */
	private String neighbourURL(String url, int step)
	{
		if (url == null || hhcParser == null)
		{
			return null;
		}
		// Strips the prefix from full URLs; anything else is compared as given.
		String path = url.startsWith(getURLPrefix()) ? url.substring(getURLPrefix().length()) : url;
		try
		{
			path = URLDecoder.decode(path, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
		}
		List<HhcNode> pages = new ArrayList<HhcNode>();
		addPages(hhcParser.getRoot(), pages);
		for (int i = 0; i < pages.size(); i++)
		{
			// Anchors are dropped on both sides and case is ignored, so ch1.htm#a matches
			// /CH1.HTM. The first matching page wins, so a page listed twice always steps from its
			// first place.
			if (pages.get(i).getLocal().split("#")[0].equalsIgnoreCase(path.split("#")[0]))
			{
				int neighbour = i + step;
				// For example, with pages index, ch1 and ch2, starting from ch2 a step of 1 gives
				// null and a step of -1 gives ch1.
				return neighbour < 0 || neighbour >= pages.size() ? null : getCurrentNodeURL(pages.get(neighbour));
			}
		}
		return null;
	}

	/**
	 * Pre-order walk: each page comes before its children. Nodes whose local is just "/" are left
	 * out, but their children are still walked.
	 */
	private static void addPages(HhcNode node, List<HhcNode> pages)
	{
		for (HhcNode child : node.getChildren())
		{
			if (!child.getLocal().equals("/"))
			{
				pages.add(child);
			}
			addPages(child, pages);
		}
	}
}
