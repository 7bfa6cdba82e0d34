package com.cyvatec.sync;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public abstract interface SyncObj
{
	public abstract void reset();

	public abstract void getList(String url, String rootPath, ArrayList list, Sync sync, int depth, boolean foldersOnly, boolean noLogic)
			throws Exception;

	public abstract InputStream getInputStream(String url, long startPos)
			throws Exception;

	public abstract OutputStream getOutputStream(String url, long size, long modified, boolean append)
			throws Exception;

	public abstract void ln(String dstUrl, HashMap p)
			throws Exception;

	public abstract void mkdir(String url, long modified)
			throws Exception;

	public abstract boolean setLastModified(String url, long modified)
			throws Exception;

	public abstract long getLastModified(String url)
			throws Exception;

	public abstract long getLength(String url)
			throws Exception;

	public abstract boolean delete(String url)
			throws Exception;

	public abstract boolean rename(String url1, String url2)
			throws Exception;

	public abstract void closeTransfer(InputStream in)
			throws Exception;

	public abstract void closeTransfer(OutputStream out, String url)
			throws Exception;

	public abstract String getLastMd5()
			throws Exception;

	public abstract String getMd5(String url, boolean chunked)
			throws Exception;

	public abstract void close();
}
