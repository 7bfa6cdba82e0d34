/*
 * Declares the storage operations a sync backend supplies, each addressed by URL strings. They
 * cover listing a tree into a caller's list, opening streams to read from an offset or to write,
 * making folders, reading and setting times and sizes, deleting and renaming, and closing
 * transfers and the connection.
 */
package com.cyvatec.sync;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public interface SyncObj
{
	void reset();

	void getList(String url, String rootPath, ArrayList list, Sync sync, int depth, boolean foldersOnly, boolean noLogic)
			throws Exception;

	InputStream getInputStream(String url, long startPos)
			throws Exception;

	OutputStream getOutputStream(String url, long size, long modified, boolean append)
			throws Exception;

	void ln(String dstUrl, HashMap p)
			throws Exception;

	void mkdir(String url, long modified)
			throws Exception;

	boolean setLastModified(String url, long modified)
			throws Exception;

	long getLastModified(String url)
			throws Exception;

	long getLength(String url)
			throws Exception;

	boolean delete(String url)
			throws Exception;

	boolean rename(String url1, String url2)
			throws Exception;

	/**
	 * Streams opened by getInputStream and getOutputStream are handed back here to finish the
	 * transfer.
	 */
	void closeTransfer(InputStream in)
			throws Exception;

	void closeTransfer(OutputStream out, String url)
			throws Exception;

	String getLastMd5()
			throws Exception;

	String getMd5(String url, boolean chunked)
			throws Exception;

	void close();
}
