/*
 * Runs one configured synchronization between a source and a destination, each reached through a
 * SyncObj built from a URL, in copy, merge or two-way mode. The constructor resolves the sync's
 * settings by id. run then lists both sides, each on its own thread, indexes each entry by its
 * upper-cased relative path, compares entries with handleSync, and hands the resulting copy,
 * delete and conflict lists to SyncCopier.doSync. Progress and control pass through the shared
 * status Properties: putB, logPut and the list loops call checkRunAction, which blocks while
 * paused and throws on cancel. Two-way runs save serialized listings as snapshots to find
 * deletions and conflicts next time, and preview runs keep their lists for five minutes so a
 * following real run can reuse them.
 */
package com.cyvatec.sync;

import com.cyvatec.Common;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

public class Sync implements Runnable {
	/**
	 * Shared with the caller and SyncsMonitor; every status_ key written here, and the runAction
	 * and endTime keys read here, live in this one table.
	 */
	private java.util.Properties status = null;
	Properties options, syncType, source, destination = null;
	/**
	 * Timestamp pattern for snapshot file names, so each save gets a new name down to the second.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHHmmss");
	/**
	 * Rows built by previewAdd and sent to the preview dialog at the end of a preview run.
	 */
	java.util.Vector previewList = new Vector();
	java.util.Properties syncProp;
	boolean overridePreview,forcePreview;
	public boolean preview = false;
	SimpleDateFormat previewFormat = null;
	/**
	 * Keyed by sync id across all instances; an entry means a run with that id is in progress, and
	 * any other run for the same id returns at once.
	 */
	static Properties runningSyncs = new Properties();
	/**
	 * Keyed by sync id; holds the lists of the last preview run for five minutes so a real run can
	 * skip listing.
	 */
	static Properties justRunPreviewLists = new Properties();
	/**
	 * Entries in these lists are HashMaps read through getProperty, with keys such as path,
	 * relativePath, name, type, size, modified and url; the modified, delete and conflict lists
	 * hold the same map objects taken from srcList and dstList.
	 */
	java.util.ArrayList srcList = new com.cyvatec.DArrayList();
	java.util.ArrayList dstList = new com.cyvatec.DArrayList();
	java.util.ArrayList modifiedSrcList = new com.cyvatec.DArrayList();
	java.util.ArrayList modifiedDstList = new com.cyvatec.DArrayList();
	java.util.ArrayList deleteSrcList = new com.cyvatec.DArrayList();
	java.util.ArrayList deleteDstList = new com.cyvatec.DArrayList();
	java.util.ArrayList conflictList = new com.cyvatec.DArrayList();
	/**
	 * Written by the lister threads with status complete or error; run polls these until a status
	 * key appears.
	 */
	Properties srcResponse = new Properties();
	Properties dstResponse = new Properties();
	int detailLines = 0;
	/**
	 * Looks up the sync whose id matches syncProp's in the preferences' syncs vector and keeps
	 * that stored entry and its syncType, options, source and destination tables. If none matches,
	 * those four stay null, and run then fails inside its try block, since it reads options first.
	 */
	public Sync(int threads,Properties status,Properties syncProp,boolean overridePreview,boolean forcePreview) {
		this.status = status;
		this.syncProp = syncProp;
		this.overridePreview = overridePreview;
		this.forcePreview = forcePreview;
		java.util.Vector syncs = (java.util.Vector)PrefsMonitor.getPrefs().get("syncs");
		for(int a=0;a<syncs.size();a++){
			java.util.Properties p = (java.util.Properties)syncs.elementAt(a);
			if(p.getProperty("id").equals(syncProp.getProperty("id"))){
				this.syncProp = p;
				syncType = (java.util.Properties)p.get("syncType");
				options = (java.util.Properties)p.get("options");
				source = (java.util.Properties)p.get("source");
				destination = (java.util.Properties)p.get("destination");
			}
		}
	}
	public void run() {
		// Properties is a Hashtable, so this check-and-insert is atomic: a second run for the same
		// id sees the existing entry and returns before touching status.
		if(runningSyncs.putIfAbsent(syncProp.getProperty("id"),new Date())!=null){
			Common.append("Sync ignored since it was already running:" + syncProp.getProperty("name"));
			return;
		}
		// Sets the JVM-wide DNS cache lifetime to 60 seconds, so server names are resolved again
		// after a minute during long runs.
		java.security.Security.setProperty("networkaddress.cache.ttl" , "60") ;
		SyncsMonitor.addSync(status);
		runningSyncs.put(syncProp.getProperty("id"),new Date());
		// Milliseconds since the epoch, stored as text like the other timestamps in syncProp and
		// status.
		syncProp.put("lastRunStart", "" + (new Date().getTime()));
		try{
			previewFormat = new SimpleDateFormat(
					  options.getProperty("previewDateFormat","MM/dd/yy hh:mm:ss aa"));
			preview = options.getProperty("preview","").equals("true");
			if(forcePreview) preview = true;
			// overridePreview is applied last, so when both flags are set the run is not a
			// preview.
			if(overridePreview) preview = false;
			// Pre and post scripts run only for real runs; the text is split on semicolons into
			// the array passed to Common.exec.
			if(!preview&&!options.getProperty("preScript","").equals("")){
				Common.exec(options.getProperty("preScript","").split(";"));
			}
			
			putB("threadCount",options.getProperty("threads"));
			putB("preview",""+preview);
			putB("id",syncProp.getProperty("id",""));
			
			boolean getSrcLists = true;
			boolean getDstList = true;
			boolean usedPreviewLists = false;
			// remove takes the stored preview lists out whatever happens next, so at most one run
			// uses them.
			Properties holder = (Properties)justRunPreviewLists.remove(syncProp.getProperty("id", ""));
			// Reuse needs a non-preview run within 300000 ms of the preview; a preview stored at
			// time 1000000 and a run at 1250000 give 250000, so the lists and lookups are loaded
			// instead of fetched.
			if(holder!=null&&!preview&&(new Date().getTime()-Long.parseLong(holder.getProperty("time","0")))<(1000*60*5)){
				srcList = (java.util.ArrayList)holder.get("srcList");
				dstList = (java.util.ArrayList)holder.get("dstList");
				modifiedSrcList = (java.util.ArrayList)holder.get("modifiedSrcList");
				modifiedDstList = (java.util.ArrayList)holder.get("modifiedDstList");
				deleteSrcList = (java.util.ArrayList)holder.get("deleteSrcList");
				deleteDstList = (java.util.ArrayList)holder.get("deleteDstList");
				conflictList = (java.util.ArrayList)holder.get("conflictList");
				srcResponse = (Properties)holder.get("srcResponse");
				dstResponse = (Properties)holder.get("dstResponse");
				pathLookupSrc = (Properties)holder.get("pathLookupSrc");
				pathLookupDst = (Properties)holder.get("pathLookupDst");				
				
				getSrcLists = false;
				getDstList = false;
				usedPreviewLists = true;
			}
			
			// With cacheLastSource the destination is not listed: the source listing saved at the
			// end of the last real run stands in for dstList and pathLookupDst. With no cache file
			// yet, the destination list starts empty and is fetched.
			if(options.getProperty("cacheLastSource","false").equals("true")){
				try{
					Properties p = (Properties)loadSnapshot(syncType.getProperty("cachedSourceSnapshot",""));
					if(p==null){
						dstList = new com.cyvatec.DArrayList();
					}else{
						dstList = (ArrayList) p.get("list");
						pathLookupDst = (Properties) p.get("pathLookup");
						getDstList = false;
					}
				}catch(Exception e){
					Common.debug(1,e);
				}
			}
			// status holds references to these list objects, so entries added later show there
			// too.
			putB("srcList",srcList);
			putB("dstList",dstList);
			putB("modifiedSrcList",modifiedSrcList);
			putB("modifiedDstList",modifiedDstList);
			putB("deleteSrcList",deleteSrcList);
			putB("deleteDstList",deleteDstList);
			putB("totalModifiedSrcBytes","0");
			putB("totalModifiedDstBytes","0");
			putB("totalBytesTransferred","0");
			putB("startTime","0");
			// The source path may hold several lines, one root per line; this first pass only
			// counts them, since more than one line changes how the destination and relative paths
			// are handled.
			java.io.BufferedReader br = new java.io.BufferedReader(new java.io.StringReader(source.getProperty("path")));
			String rootPath1 = "";
			String rootPath2 = destination.getProperty("path");
			int lines = 0;
			while ((rootPath1 = br.readLine()) != null) {
				lines++;
			}
			rootPath1 = "";
			br = new java.io.BufferedReader(new java.io.StringReader(source.getProperty("path")));
			// Each pass handles one source root; the loop ends after the first pass unless the
			// sync is merge and the lists were not reused from a preview.
			while ((rootPath1 = br.readLine()) != null) {
				// Index where this pass's new source entries start; later loops over srcList begin
				// here so entries of earlier roots are not compared again. With preview lists it
				// is 0, so the whole loaded list is scanned.
				int srcListSize = usedPreviewLists?0:srcList.size();
				rootPath1 = rootPath1.trim();
				String url1 = source.getProperty("protocol")+"://"+Common.url_encode(source.getProperty("username")) + ":" +Common.url_encode(Common.decode_pass(source.getProperty("password"))) + "@"+source.getProperty("serverIP")+":"+source.getProperty("serverPort")+rootPath1;
				String url2 = destination.getProperty("protocol")+"://"+Common.url_encode(destination.getProperty("username")) + ":" +Common.url_encode(Common.decode_pass(destination.getProperty("password"))) + "@"+destination.getProperty("serverIP")+":"+destination.getProperty("serverPort")+rootPath2;
				if(source.getProperty("protocol","").equalsIgnoreCase("file")){
					url1 = source.getProperty("protocol")+"://" + rootPath1;
				}
				if(destination.getProperty("protocol","").equalsIgnoreCase("file")){
					url2 = destination.getProperty("protocol")+"://" + rootPath2;
				}
				
				final SyncObj syncSrc = Common.getSyncObj(url1, source);
				
				final SyncObj syncDst = Common.getSyncObj(url2, destination);
				// With several source roots the destination root is created on every pass before
				// anything is copied under it.
				if(lines>1){
					syncDst.mkdir(url2,new Date().getTime());
				}
				if(getSrcLists||getDstList){
					// Lists one side into its list, then indexes each new entry by its
					// upper-cased, URL-decoded path relative to the root, and reports the outcome
					// through the response table instead of throwing, because it runs on its own
					// thread.
					class lister implements Runnable{
						SyncObj syncObj;String url;String rootPath;Sync sync;java.util.ArrayList list;java.util.Properties pathLookup;java.util.Properties response;int currentSize=0;
						public lister(SyncObj syncObj,String url,String rootPath,java.util.ArrayList list,Sync s,Properties pathLookup,Properties response,int currentSize){
							this.syncObj = syncObj;this.url=url;this.rootPath=rootPath;this.list=list;sync=s;this.pathLookup=pathLookup;this.response=response;this.currentSize=currentSize;
						}
						public void run(){
							// Folder-only listing is never used for two-way syncs.
							boolean foldersOnly = options.getProperty("foldersOnly","false").equals("true")&&!syncType.getProperty("syncType","").equals("twoWay");
							try{
								syncObj.getList(url,rootPath,list,sync,Integer.parseInt(options.getProperty("depth","999")),foldersOnly,false);
								// Starts at currentSize so entries from earlier passes, already
								// indexed, are skipped.
								for(int a=currentSize;a<list.size();a++){
									java.util.HashMap p = (java.util.HashMap)list.get(a);
									try{
										// substring(rootPath.length()-1) keeps the root's final
										// slash: root "/data/" and path "/data/Sub/a.txt" give
										// "/Sub/a.txt", stored as "/SUB/A.TXT", the upper-cased
										// form the snapshot and conflict checks look up.
										pathLookup.put(Common.url_decode(Sync.getProperty(p, "path").substring(rootPath.length()-1)).toUpperCase(), p);
									}catch(Exception e){
										Common.debug(3,"path lookups rootPath:"+rootPath);
										Common.debug(3,"path lookups path:"+Sync.getProperty(p, "path"));
										Common.debug(3,"path lookups:"+p.toString());
										// Rethrown after the debug output so the outer catch marks
										// the listing as failed.
										throw e;
									}
								}
								response.put("status", "complete");
							}catch(Exception e){
								Common.debug(0,e);
								response.put("status", "error");
								response.put("error", e);
							}
						}
					}
					Thread srcThread = null;
					Thread dstThread = null;
					if(getSrcLists){
						srcThread = new Thread(new lister(syncSrc,url1,rootPath1,srcList,this,pathLookupSrc,srcResponse,srcList.size()));
						srcThread.setName("srcLister");
						srcThread.start();
						putB("1","Getting source file and folder lists...");
					}
					// With several source roots the destination is listed only on the first pass,
					// while dstList is still empty; otherwise getDstList is cleared so the wait
					// loop and the error check ignore the destination.
					if(getDstList&&(lines==1||(lines>1&&dstList.size()==0))){
						dstThread = new Thread(new lister(syncDst,url2,rootPath2,dstList,this,pathLookupDst,dstResponse,dstList.size()));
						dstThread.setName("dstLister");
						dstThread.start();
						putB("1","Getting destination file and folder lists...");
					}else{
						getDstList = false;
					}
					// Polls every 100 ms until each started lister has written a status; calling
					// checkRunAction here lets pause and cancel act while listing.
					while((getSrcLists&&(!srcResponse.containsKey("status")))||(getDstList&&(!dstResponse.containsKey("status")))){
						checkRunAction();
						Thread.sleep(100);
					}
					// A lister failure is rethrown on the run thread so it ends in run's catch.
					if(getSrcLists&&srcResponse.getProperty("status").equals("error")){
						throw ((Exception)srcResponse.get("error"));
					}
					if(getDstList&&dstResponse.getProperty("status").equals("error")){
						throw ((Exception)dstResponse.get("error"));
					}
					// Clearing status lets the next pass wait for fresh results.
					srcResponse.remove("status");
					dstResponse.remove("status");
				}
				// With several roots, each source entry's relativePath gets Common.last of the
				// root in front, and msAdjusted marks it so an entry from an earlier pass is not
				// prefixed twice; the root is then replaced by Common.all_but_last of itself for
				// the comparisons.
				if(lines>1){
					for(int x=srcList.size()-1;x>=0;x--){
						HashMap p = (HashMap)srcList.get(x);
						String rpath = getProperty(p, "relativePath");
						rpath = Common.last(rootPath1)+rpath;
						if(!getProperty(p, "msAdjusted","").equals("true")){
							p.put("relativePath",rpath);
						}
						p.put("msAdjusted","true");
					}
					rootPath1 = Common.all_but_last(rootPath1);
				}
				
				ArrayList sourceSnapshot = new ArrayList(), destinationSnapshot = new ArrayList();
				HashMap srcSnapshotLookup = new HashMap();
				HashMap dstSnapshotLookup = new HashMap();

				// The snapshots are the full listings saved after the last real two-way run. An
				// item in the old source snapshot that is gone from the source but still on the
				// destination with the same modified second was deleted at the source, so its
				// destination copy moves from dstList to deleteDstList.
				if (syncType.getProperty("syncType","").equals("twoWay")){
					try{
						sourceSnapshot = (ArrayList) loadSnapshot(syncType.getProperty("sourceSnapshot",""));
						if(sourceSnapshot==null)sourceSnapshot = new ArrayList();
					}catch(Exception e){
						Common.debug(1,e);
					}
					try{
						destinationSnapshot = (ArrayList) loadSnapshot(syncType.getProperty("destinationSnapshot",""));
						if(destinationSnapshot==null)destinationSnapshot = new ArrayList();
					}catch(Exception e){
						Common.debug(1,e);
					}
					
					for(int x=0;x<sourceSnapshot.size();x++){
						checkRunAction();
						HashMap<String,Object> p = (HashMap<String,Object>)sourceSnapshot.get(x);
						srcSnapshotLookup.put("/"+Sync.getProperty(p, "relativePath").toUpperCase(),p);
						HashMap<String,Object> pp = (HashMap<String,Object>)pathLookupSrc.get("/"+Sync.getProperty(p, "relativePath").toUpperCase());
						if(pp==null){
							pp = (HashMap<String,Object>)pathLookupDst.get("/"+Sync.getProperty(p, "relativePath").toUpperCase());
							if(pp!=null){
								// Times are cut to whole seconds before comparing, so 5123 and
								// 5999 both become 5000 and match; ignoreDatesDeletions deletes
								// even when they differ.
								long newModified = Long.parseLong(Sync.getProperty(p, "modified","0"));
								long oldModified = Long.parseLong(Sync.getProperty(pp, "modified","0"));
								newModified = newModified / 1000;
								newModified = newModified * 1000;
								oldModified = oldModified / 1000;
								oldModified = oldModified * 1000;
								if((oldModified==newModified)||options.getProperty("ignoreDatesDeletions","false").equals("true")){
									dstList.remove(pp);
									deleteDstList.add(pp);
								}
							}
						}
					}
					// Mirror of the loop above: items deleted at the destination since the last
					// snapshot are taken off srcList and queued for deletion at the source.
					for(int x=0;x<destinationSnapshot.size();x++){
						checkRunAction();
						HashMap<String,Object> p = (HashMap<String,Object>)destinationSnapshot.get(x);
						dstSnapshotLookup.put("/"+Sync.getProperty(p, "relativePath").toUpperCase(),p);
						HashMap<String,Object> pp = (HashMap<String,Object>)pathLookupDst.get("/"+Sync.getProperty(p, "relativePath").toUpperCase());
						if(pp==null){
							pp = (HashMap<String,Object>)pathLookupSrc.get("/"+Sync.getProperty(p, "relativePath").toUpperCase());
							if(pp!=null){
								long newModified = Long.parseLong(Sync.getProperty(p, "modified","0"));
								long oldModified = Long.parseLong(Sync.getProperty(pp, "modified","0"));
								newModified = newModified / 1000;
								newModified = newModified * 1000;
								oldModified = oldModified / 1000;
								oldModified = oldModified * 1000;
								if((oldModified==newModified)||options.getProperty("ignoreDatesDeletions","false").equals("true")){
									srcList.remove(pp);
									deleteSrcList.add(pp);
								}
							}
						}
					}
				}
				
				// Shifts this pass's source modified times by whole hours before comparing; an
				// offset of -5 subtracts 18000000 ms, and timezoneShift records the shift. Skipped
				// when the destination was not listed this pass.
				int timezoneOffset = Integer.parseInt(options.getProperty("timezoneOffset","0"));
				if(timezoneOffset!=0&&getDstList){
					for(int x=srcListSize;x<srcList.size();x++){
						checkRunAction();
						HashMap<String,Object> p = (HashMap<String,Object>)srcList.get(x);
						long oldModified = Long.parseLong(Sync.getProperty(p, "modified","0"));
						oldModified = oldModified+(timezoneOffset*1000*60*60);
						p.put("modified", ""+oldModified);
						p.put("timezoneShift", ""+(timezoneOffset*1000*60*60));
					}
				}
				
				// twoWay...
				if(syncType.getProperty("syncType","").equals("twoWay")){

					Properties relativeLookup = new Properties();
					
					// An entry joins its side's modified list when handleSync finds it newer than,
					// or missing from, the other side.
					for(int x=0;x<srcList.size();x++){
						checkRunAction();
						HashMap<String,Object> p = (HashMap<String,Object>)srcList.get(x);
						String result = handleSync(rootPath1,pathLookupDst,p,options.getProperty("compareMethod","modified"),options.getProperty("includeFolders","true").equals("true"));
						if(result.equals("newer")||result.equals("not found")){
							modifiedSrcList.add(p);
							relativeLookup.put(getProperty(p, "relativePath"), p);
						}
					}
					for(int x=0;x<dstList.size();x++){
						checkRunAction();
						HashMap<String,Object> p = (HashMap<String,Object>)dstList.get(x);
						String result = handleSync(rootPath2,pathLookupSrc,p,options.getProperty("compareMethod","modified"),options.getProperty("includeFolders","true").equals("true"));
						if(result.equals("newer")||result.equals("not found")){
							modifiedDstList.add(p);
							relativeLookup.put(getProperty(p, "relativePath"), p);
						}
					}

					// A file changed on both sides since the snapshots, meaning each side's
					// modified text differs from its snapshot, is a conflict: it moves to
					// conflictList instead of being copied. Walking backwards keeps removals from
					// shifting entries not yet visited.
					for(int x=modifiedSrcList.size()-1;x>=0;x--){
						checkRunAction();
						HashMap<String,Object> p = (HashMap<String,Object>)modifiedSrcList.get(x);
						HashMap<String,Object> p_src = (HashMap<String,Object>)pathLookupSrc.get("/"+Sync.getProperty(p, "relativePath").toUpperCase());
						HashMap<String,Object> p_dst = (HashMap<String,Object>)pathLookupDst.get("/"+Sync.getProperty(p, "relativePath").toUpperCase());
						HashMap<String,Object> p_src_snapshot = (HashMap<String,Object>)srcSnapshotLookup.get("/"+Sync.getProperty(p, "relativePath").toUpperCase());
						HashMap<String,Object> p_dst_snapshot = (HashMap<String,Object>)dstSnapshotLookup.get("/"+Sync.getProperty(p, "relativePath").toUpperCase());
						if(p_src!=null&&p_dst!=null&&p_src_snapshot!=null&&p_dst_snapshot!=null){
							if((!getProperty(p_src, "modified").equalsIgnoreCase(getProperty(p_src_snapshot, "modified")))&&
									(!getProperty(p_dst, "modified").equalsIgnoreCase(getProperty(p_dst_snapshot, "modified")))&&
									getProperty(p, "type").equalsIgnoreCase("file")){
								conflictList.add(p);
								modifiedSrcList.remove(p);
							}
						}
					}
					// Conflicts found from the destination side go to the same conflictList, which
					// only the first doSync call receives.
					for(int x=modifiedDstList.size()-1;x>=0;x--){
						checkRunAction();
						HashMap<String,Object> p = (HashMap<String,Object>)modifiedDstList.get(x);
						HashMap<String,Object> p_src = (HashMap<String,Object>)pathLookupSrc.get("/"+Sync.getProperty(p, "relativePath").toUpperCase());
						HashMap<String,Object> p_dst = (HashMap<String,Object>)pathLookupDst.get("/"+Sync.getProperty(p, "relativePath").toUpperCase());
						HashMap<String,Object> p_src_snapshot = (HashMap<String,Object>)srcSnapshotLookup.get("/"+Sync.getProperty(p, "relativePath").toUpperCase());
						HashMap<String,Object> p_dst_snapshot = (HashMap<String,Object>)dstSnapshotLookup.get("/"+Sync.getProperty(p, "relativePath").toUpperCase());
						if(p_src!=null&&p_dst!=null&&p_src_snapshot!=null&&p_dst_snapshot!=null){
							if((!getProperty(p_src, "modified").equalsIgnoreCase(getProperty(p_src_snapshot, "modified")))&&
									(!getProperty(p_dst, "modified").equalsIgnoreCase(getProperty(p_dst_snapshot, "modified")))&&
									getProperty(p, "type").equalsIgnoreCase("file")){
								conflictList.add(p);
								modifiedDstList.remove(p);
							}
						}
					}
				// else copy or merge...
				}else if(syncType.getProperty("syncType","").equals("copy")||syncType.getProperty("syncType","").equals("merge")){
					// Copy mirrors the source: a destination file with any non-empty comparison
					// result, or a folder missing from the source, is queued for deletion, except
					// with cacheLastSource, where dstList is the cached source listing rather than
					// the real destination.
					if(syncType.getProperty("syncType","").equals("copy")){
						for(int x=0;x<dstList.size();x++){
							checkRunAction();
							HashMap<String,Object> p = (HashMap<String,Object>)dstList.get(x);
							String result = handleSync(rootPath2,pathLookupSrc,p,options.getProperty("compareMethod","modified"),options.getProperty("includeFolders","true").equals("true"));
							// && binds tighter than ||, so this reads as a non-empty result for a
							// FILE, or "not found" for a DIR.
							if(!result.equals("") && getProperty(p, "type").equals("FILE") ||
									result.equals("not found") && getProperty(p, "type").equals("DIR")){ 
								if(options.getProperty("cacheLastSource","false").equals("false")){
									deleteDstList.add(p);
								}
							}
						}
					}
					// Source entries of this pass with any non-empty result are queued for
					// copying, folders only when includeFolders is true; merge adds nothing to
					// deleteDstList here.
					for(int x=srcListSize;x<srcList.size();x++){
						checkRunAction();
						HashMap<String,Object> p = (HashMap<String,Object>)srcList.get(x);
						String result = handleSync(rootPath1,pathLookupDst,p,options.getProperty("compareMethod","modified"),options.getProperty("includeFolders","true").equals("true"));
						if((!result.equals("") && getProperty(p, "type").equals("FILE")) ||
								(!result.equals("") && getProperty(p, "type").equals("DIR") && options.getProperty("includeFolders","true").equals("true"))){
							modifiedSrcList.add(p);
						}
					}
				}

				// Start time of the transfer phase, after listing and comparing.
				putB("startTime",""+(new Date()).getTime());
				
				// A size missing from an entry counts as 0.
				long totalSrcBytes = 0;
				for(int x=0;x<modifiedSrcList.size();x++){
					totalSrcBytes+=Long.parseLong(getProperty((java.util.HashMap)modifiedSrcList.get(x), "size", "0"));
				}
				putB("totalModifiedSrcBytes",""+(totalSrcBytes));
				long totalDstBytes = 0;
				for(int x=0;x<modifiedDstList.size();x++){
					totalDstBytes+=Long.parseLong(getProperty((java.util.HashMap)modifiedDstList.get(x), "size", "0"));
				}
				putB("totalModifiedDstBytes",""+(totalDstBytes));
				
				
				putB("2", "");

				// Two-way runs copy in both directions with the target side's SyncObj; only the
				// source-to-destination call gets conflictList.
				if(syncType.getProperty("syncType","").equals("twoWay")){
					SyncCopier.doSync(this,modifiedSrcList,deleteDstList,conflictList,url1,url2,options,syncDst);
					SyncCopier.doSync(this,modifiedDstList,deleteSrcList,null,url2,url1,options,syncSrc);
				}else if(syncType.getProperty("syncType","").equals("copy")||syncType.getProperty("syncType","").equals("merge")){
					SyncCopier.doSync(this,modifiedSrcList,deleteDstList,conflictList,url1,url2,options,syncDst);
				}

				// After a real two-way run both sides are listed again in full (depth 999, folders
				// included) and saved as the new snapshots, the baseline for the next run's
				// deletion and conflict checks.
				if(syncType.getProperty("syncType","").equals("twoWay")&&!preview){
					srcList.clear();
					putB("1","Getting source file and folder lists...");
					syncSrc.getList(url1, rootPath1, srcList, this,999,false,false);
					dstList.clear();
					putB("1","Getting destination file and folder lists...");
					syncDst.getList(url2, rootPath2, dstList, this,999,false,false);
					takeSnapshots(syncType, srcList, dstList);
				}
				syncSrc.reset();syncDst.reset();
				// only merge syncs go on to the next source path
				if(!usedPreviewLists&&syncType.getProperty("syncType","").equals("merge")){
					continue;
				}
				break;
			}
			// Set only when the loop finished without an exception.
			syncProp.put("lastRunEnd", ""+(new Date()).getTime());

			// Saves srcList with its path index as the cachedSource snapshot; saveSnapshot stores
			// the file name under cachedSourceSnapshot, the key read at the start of the next run.
			if(!preview&&options.getProperty("cacheLastSource","false").equals("true")){
				try{
					Properties cacheData = new Properties();
					cacheData.put("list", srcList);
					cacheData.put("pathLookup", pathLookupSrc);
					saveSnapshot("cachedSource",syncType.getProperty("cachedSourceSnapshot",""),cacheData);
					Common.doCommandNow("saveSettings", "run", PrefsMonitor.getPrefs());
					Common.doCommandNow("updateSettings", "send", PrefsMonitor.getPrefs());
				}catch(Exception e){
					Common.debug(1,e);
				}
			}
			
			putB("1","Complete");
			putB("2","");
			// postScript runs on its own thread 5 seconds after completion, so run does not wait
			// for it and script failures only reach the debug log.
			new Thread(new Runnable(){
				public void run(){
					try{
						Thread.sleep(5000); // Wait a little bit
						if(!Sync.this.preview&&!Sync.this.options.getProperty("postScript","").equals("")){
							Common.exec(Sync.this.options.getProperty("postScript","").split(";"));
						}
					}catch(Exception e){
						Common.debug(0,e);
					}
				}
			}).start();
		}catch (Exception e){
			// This is the message checkRunAction throws on cancel, so a user stop is shown as a
			// status line instead of an error.
			if("The Synchronization has been stopped by the user.".equalsIgnoreCase(e.getMessage())){
				put("1","The Synchronization has been stopped by the user.");
			}else{
				put("error", Common.getStackString(e));
				Common.debug(1,e);
			}
		}finally{
			// Cleared in finally so a failed or cancelled run does not block later runs of the
			// same sync.
			runningSyncs.remove(syncProp.getProperty("id"));
			// Keeps an endTime already in status, otherwise the current time.
			long endTime = Long.parseLong(status.getProperty("endTime",""+(new Date()).getTime()));
			status.put("endTime",""+(endTime));
			// Preview runs store their lists for a following real run and show the preview rows;
			// if status_error is set, the error is shown instead, previewList is emptied and the
			// stored holder is cleared.
			if(preview){
				Properties holder = new Properties();
				holder.put("srcList", srcList);
				holder.put("dstList", dstList);
				holder.put("modifiedSrcList", modifiedSrcList);
				holder.put("modifiedDstList", modifiedDstList);
				holder.put("deleteSrcList", deleteSrcList);
				holder.put("deleteDstList", deleteDstList);
				holder.put("conflictList", conflictList);
				holder.put("srcResponse", srcResponse);
				holder.put("dstResponse", dstResponse);
				holder.put("pathLookupSrc", pathLookupSrc);
				holder.put("pathLookupDst", pathLookupDst);
				holder.put("time",""+(new Date().getTime()));
				//keep preview lists for 5 minutes.
				justRunPreviewLists.put(syncProp.getProperty("id",""),holder);
				// Removes the stored lists for this id five minutes later.
				Thread t = new Thread(new Runnable(){
					public void run(){
						try{
							Thread.sleep(1000*60*5);
						}catch(Exception e){}
						justRunPreviewLists.remove(syncProp.getProperty("id",""));
					}
				});
				t.setName("waitingToKillPreviewList"+":"+syncProp.getProperty("id"));
				t.start();
				Properties pp = new Properties();
				pp.put("previewList", previewList);
				pp.put("id",syncProp.getProperty("id",""));
				if(!status.getProperty("status_error","").equals("")){
					Properties p = new Properties();
					p.put("msg","Error:\r\n"+status.getProperty("status_error",""));
					Common.doCommandNow("showMessageDialog","send",p);
					previewList.removeAllElements();
					holder.clear();
				}else{
					Common.doCommandNow("showPreview","send",pp);
				}
			}
			// Keeps the finished sync listed in SyncsMonitor until 60 seconds after endTime, then
			// marks it complete and removes it.
			Thread t = new Thread(new Runnable(){
				public void run(){
					try{
						while((new Date().getTime()-endTime)<1000*60){
							Thread.sleep(1000);
						}
					}catch(Exception e){
					}
					put("complete", "true");
					SyncsMonitor.removeSync(status);
				}
			});
			t.setName("waitingToRemoveOldSync"+":"+syncProp.getProperty("id"));
			t.start();
		}
		Common.saveSettings();
	}
	/**
	 * Compares entry p with the entry at the same relative path in pathLookup, the other side's
	 * index, and returns "newer", "older", "not found", "conflict" or "" for no action. A missing
	 * counterpart reads as size -1 and modified 0. It also writes the counterpart's time and size
	 * to p as modified2 and size2, read by previewAdd, plus equalSizes.
	 */
	public String handleSync(String rootPath,Properties pathLookup,HashMap p,String compareMethod,boolean includeFolders) throws Exception {
		String result = "";
		// A root ending in a double slash loses one slash, making the offset below one shorter.
		if (rootPath.endsWith("//")){
			rootPath = rootPath.substring(0,rootPath.length()-1);
		}
		HashMap pp = (HashMap)pathLookup.get(Common.url_decode(Sync.getProperty(p, "path").substring(rootPath.length()-1)).toUpperCase());
		if(pp==null) pp = new HashMap();
		long newSize = Long.parseLong(getProperty(p, "size", "-1"));
		long oldSize = Long.parseLong(getProperty(pp, "size", "-1"));
		long newModified = Long.parseLong(Sync.getProperty(p, "modified"));
		long oldModified = Long.parseLong(getProperty(pp, "modified", "0"));
		newModified = newModified / 1000;
		newModified = newModified * 1000;
		oldModified = oldModified / 1000;
		oldModified = oldModified * 1000;
		
		p.put("modified2",""+(oldModified));
		p.put("size2",""+(oldSize));
		p.put("equalSizes","false");
		
		if(compareMethod.equals("modified")){
			long timeDiff = oldModified-newModified;
			timeDiff = Math.abs(timeDiff); 
			long hour = 1000*60*60;
			// Differences of 3 seconds or less, and exact whole-hour differences, give no result:
			// 3600000 ms apart gives "", 5000 ms apart gives newer or older, and equal times give
			// "". A missing counterpart (modified 0) always gives "not found", even for folders
			// excluded by includeFolders, because that check comes last.
			if ((timeDiff>3000&&timeDiff%hour!=0)||oldModified==0) {
				if (oldModified < newModified) result = "newer";
				if (oldModified > newModified) result = "older";
				if (!includeFolders&&Sync.getProperty(p, "type").equals("DIR")){
					result = "";
				}
				if (oldModified == 0) result = "not found";
				if (newSize==oldSize) p.put("equalSizes","true");
			}
		}
		if(compareMethod.equals("size")){
			// With syncFileContents, or with equal sizes, sizes decide nothing and only the MD5
			// option can give a result; a counterpart size of -1 means it is missing.
			if (newSize!=oldSize&&!options.getProperty("syncFileContents","false").equals("true")){
				
				if (oldSize < newSize) result = "newer";
				if (oldSize > newSize) result = "older";
				
				if(oldSize == -1) result = "not found";
			} else if (options.getProperty("compareMethodMd5","false").equals("true")) {
				// p belongs to the side opposite pathLookup, so when pathLookup is pathLookupDst,
				// p is a source entry read with source settings and pp a destination entry read
				// with destination settings.
				String file1Md5 = getMd5FileInformation(Sync.getProperty(p, "url", ""), pathLookup==pathLookupDst?source:destination);
				String file2Md5 = getMd5FileInformation(Sync.getProperty(pp, "url", ""), pathLookup==pathLookupDst?destination:source);
				if (file1Md5 != null) p.put("md5s", file1Md5);
				if (file2Md5 != null) pp.put("md5s", file2Md5);
				// Matching digests, or no digests at all, give "".
				result = isMD5InfoSame(file1Md5, file2Md5);
			}
		}
		return result;
	}
	/**
	 * Compiled regex patterns cached by their text, so each expression is compiled once per Sync.
	 */
	Properties patterns = new Properties();
	/**
	 * Decides from the patternMatching rules whether a listed entry is kept, adds it to list if
	 * so, and returns the decision. Rules apply only to entries of their own type (FILE by
	 * default) and test the relative path or the name with a simple or a regex pattern. A speed
	 * option sleeps that many milliseconds per entry.
	 */
	public boolean addSyncItem(HashMap p,ArrayList list){
		boolean ok = true;
		Vector v = null;
		if(options!=null) v = (Vector)options.get("patternMatching");
		if(v!=null){
			for(int x=0;x<v.size();x++){
				Properties pattern = (Properties)v.elementAt(x);
				if(pattern.getProperty("type","FILE").equalsIgnoreCase(Sync.getProperty(p, "type"))){
					String b="";
					if(pattern.getProperty("part","path").equalsIgnoreCase("path")){
						if(!pattern.getProperty("simplePattern","").equals("")){
							b=""+Common.do_search(pattern.getProperty("simplePattern",""),Sync.getProperty(p, "relativePath"),false,0);
						}else if(!pattern.getProperty("regexPattern","").equals("")){
							Pattern pat = null;
							if(patterns.get(pattern.getProperty("regexPattern",""))==null)
								patterns.put(pattern.getProperty("regexPattern",""), 
										java.util.regex.Pattern.compile(pattern.getProperty("regexPattern","")));
							pat = (Pattern)patterns.get(pattern.getProperty("regexPattern",""));
							b=""+pat.matcher(Sync.getProperty(p, "relativePath")).find();
						}
					}else if(pattern.getProperty("part","path").equalsIgnoreCase("name")){
						if(!pattern.getProperty("simplePattern","").equals("")){
							b=""+Common.do_search(pattern.getProperty("simplePattern",""),Sync.getProperty(p, "name"),false,0);
						}else if(!pattern.getProperty("regexPattern","").equals("")){
							Pattern pat = null;
							if(patterns.get(pattern.getProperty("regexPattern"))==null)
								patterns.put(pattern.getProperty("regexPattern",""), java.util.regex.Pattern.compile(pattern.getProperty("regexPattern","")));
							pat = (Pattern)patterns.get(pattern.getProperty("regexPattern",""));
							b=""+pat.matcher(Sync.getProperty(p, "name")).find();
						}
					}
					// b stays "" when a rule has no pattern, and such a rule does nothing. A
					// matching exclude clears ok but checking goes on; an include clears ok and
					// sets it back only on a match, which ends the checks. With regex rules
					// exclude "tmp$" then include "txt$", a.txt is kept, a.tmp and a.doc are
					// dropped.
					if(pattern.getProperty("action","include").equalsIgnoreCase("exclude")&&b.length()>0){
						if(b.equalsIgnoreCase("true")){
							ok=false;
						}
					}else if(pattern.getProperty("action","include").equalsIgnoreCase("include")&&b.length()>0){
						ok=false;
						if(b.equalsIgnoreCase("true")){
							ok=true;
							break;
						}
					}
				}
			}
		}
		if(ok)
			list.add(p);
		// Any value other than "0" sleeps; an unparsable value is ignored.
		if(options!=null&&!options.getProperty("speed", "0").equals("0")){
			try{
				Thread.sleep(Integer.parseInt(options.getProperty("speed", "0")));
			}catch(Exception e){}
		}
		return ok;
	}
	/**
	 * Same as put but first honours pause and cancel, so it can throw the cancel exception.
	 */
	public void putB(String id,java.lang.Object s) throws Exception {
		checkRunAction();
		status.put("status_"+id, s);
	}
	/**
	 * All status values live under a "status_" prefix; get and put add it.
	 */
	public String get(String id,String defaultValue) {
		return status.getProperty("status_"+id, defaultValue);
	}
	public void put(String id,java.lang.Object s) {
		status.put("status_"+id, s);
	}
	/**
	 * Blocks while runAction is pause, polling every 100 ms and showing a paused message in
	 * status_1, then restores the status_1 text from before the call. A cancel, direct or after a
	 * pause, throws the exception whose message run recognises.
	 */
	public void checkRunAction() throws Exception {
		// runAction: run, pause, cancel
		int delay = 100;
		String runAction = status.getProperty("runAction","run");
		String previousStatus = status.getProperty("status_1","");
		while("pause".equalsIgnoreCase(runAction)){
			put("1","The Synchronization has been paused");
			try{Thread.sleep(delay);}catch(Exception e){}
			runAction = status.getProperty("runAction","run");
		}
		put("1",previousStatus);
		if("cancel".equalsIgnoreCase(runAction)){
			throw new Exception("The Synchronization has been stopped by the user.");
		}
	}
	/**
	 * Writes s to the main log with the sync name, prefixed in previews, and appends it on a new
	 * line to status_ plus id; logPut does the same after checkRunAction.
	 */
	public void logPutOnly(String id,String s){
		Common.append((preview?"(Preview):":"")+syncProp.getProperty("name")+" : "+s);
		status.put("status_"+id,status.getProperty("status_"+id, "")+"\r\n"+s);
	}
	public void logPut(String id,String s) throws Exception {
		checkRunAction();
		Common.append((preview?"(Preview):":"")+syncProp.getProperty("name")+" : "+s);
		status.put("status_"+id,status.getProperty("status_"+id, "")+"\r\n"+s);
	}
	/**
	 * Logs only when logItems names the key in parentheses, for example key LIST against the
	 * default "(LIST)(LIST_ITEM)"; checkRunAction runs whether or not anything was logged.
	 */
	public void log(String s,String key) throws Exception {
		if(PrefsMonitor.getPrefs().getProperty("logItems", "(LIST)(LIST_ITEM)").indexOf("("+key+")")>=0){
			Common.append((preview?"(Preview):":"")+syncProp.getProperty("name")+" : "+s);
		}
		checkRunAction();
	}
	/**
	 * Reads one serialized object from the preferences directory; an empty name or missing file
	 * gives null, and a read failure is logged and also gives null, so callers treat a broken
	 * snapshot like none.
	 */
	public Object loadSnapshot(String fileName) throws Exception {
		ObjectInputStream ois = null;
		FileInputStream in = null;
		try{
			if (fileName.equals("")||!new File(Common.getPrefsDir() + fileName).exists()) return null;
			in = new FileInputStream(Common.getPrefsDir() + fileName);
			ois = new ObjectInputStream(in);
			Object o = ois.readObject();
			ois.close();
			return o;
		} catch (Exception e) {
			Common.debug(1,e);
			if (ois!=null){
				ois.close();
			}else if (in!=null){
				in.close();
			}
		}
		return null;
	}
	/**
	 * Two missing digests count as equal, one missing counts as a conflict, otherwise the digests
	 * are compared as text.
	 */
	public String isMD5InfoSame(String md51, String md52) {
		if (md51==null && md52==null) return "";
		if ((md51==null&&md52!=null) || (md51!=null&&md52==null)) return "conflict";
		if (!md51.equals(md52)) return "conflict";
		return ""; //if the md5 info is the same
	}

	/**
	 * Local file URLs are always hashed, remote ones only with compareMethodMd5Remote. A digest
	 * reported by the SyncObj is used first; otherwise the file is streamed and hashed here. The
	 * SyncObj made for this call is closed in every case after it is created.
	 */
	public String getMd5FileInformation(String url,Properties settings) throws Exception {
		if (!url.toUpperCase().startsWith("FILE:/") && options.getProperty("compareMethodMd5Remote","false").equals("false")) return null;
		// An empty URL comes from an entry with no url key, such as the empty map handleSync uses
		// for a missing counterpart.
		if (url.equals("")||url.endsWith("/")) return null; //ignore directories and items missing on the other side
		SyncObj syncObj = Common.getSyncObj(url, settings);
		try{
			String md5Str = syncObj.getMd5(url, options.getProperty("syncFileContents","false").equals("true"));
			if(md5Str!=null) return md5Str;
			InputStream in = syncObj.getInputStream(url, 0);
			return getMD5s(in,options.getProperty("syncFileContents","false").equals("true"));
		}finally{
			syncObj.close();
		}
	}

	/**
	 * Returns one hex MD5 of the whole stream, or with chunked one hex digest per 1048576-byte
	 * block, each followed by CRLF. When chunked is set and the stream starts with
	 * Common.encryptedNoteChunked, stored chunk digests are read instead.
	 */
	public String getMD5s(InputStream in, boolean chunked) throws Exception {
		BufferedInputStream bin = new BufferedInputStream(in);
		// A mark limit of twice the header length lets reset rewind after the header peek.
		bin.mark(Common.encryptedNote.length()*2);
		byte[] b = new byte[Common.encryptedNote.length()];
		int bytesRead = bin.read(b);
		if(bytesRead<0) bytesRead = 0; // empty stream
		String header = new String(b,0,bytesRead);
		String val = "";
		if(header.equals(Common.encryptedNoteChunked) && chunked){
			// Skips as many bytes as Common.encryptedDefaultSize has characters, then reads the
			// chunk records.
			bin.skip((Common.encryptedDefaultSize).length());
			val = getChunkedInputStreamMD5s(bin);
		} else {
			// Not read as chunked: rewind so the peeked header bytes are hashed too.
			bin.reset();
			MessageDigest m = MessageDigest.getInstance("MD5");
			try{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bytesRead = 0;
				b = new byte[32768];
				// digest in 1MB chunks
				while(bytesRead>=0){
					// The buffer shrinks so each block ends at exactly 1048576 bytes: with 1040000
					// bytes buffered the next read asks for at most 8576, and only full blocks are
					// digested inside the loop.
					if(baos.size()+b.length>1048576)
						b = new byte[1048576-baos.size()];
					bytesRead = bin.read(b);
					if(bytesRead>=0)
						baos.write(b,0,bytesRead);
					if(baos.size()==1048576){
						m.update(baos.toByteArray());
						baos.reset();
						if(chunked){
							val+=new java.math.BigInteger(1,m.digest()).toString(16).toLowerCase()+"\r\n";
							m.reset();
						}
						b = new byte[32768];
					}
				}
				// The last partial block is digested after end of stream; an empty stream digests
				// nothing, so chunked mode then returns "".
				if(baos.size()>0){
					m.update(baos.toByteArray());
					baos.reset();
					if(chunked){
						val+=new java.math.BigInteger(1,m.digest()).toString(16).toLowerCase()+"\r\n";
						m.reset();
					}
				}
				// Without chunked, the one digest covers every block fed to m.
				if(!chunked) val = new java.math.BigInteger(1,m.digest()).toString(16).toLowerCase();
			}catch(Exception e){
				bin.close();
				throw e;
			}
		}
		bin.close();
		return val;
	}
	/**
	 * Reads records of an 8-byte ASCII length, that many bytes whose text after the first 4
	 * characters is one digest line, then another 8-byte length and that many payload bytes, which
	 * are read and discarded. Stops at end of stream before a record and closes the stream.
	 */
	public String getChunkedInputStreamMD5s(InputStream in) throws Exception {
		StringBuffer md5s = new StringBuffer();
		try{
			ByteArrayOutputStream baosE = new ByteArrayOutputStream();
			int bytesRead = 0;
			byte[] b1 = new byte[8];
			while(bytesRead>=0) {
				bytesRead = in.read(b1);
				if(bytesRead<0) break;
				int md5Size = Integer.parseInt((new String(b1)).trim());
				if(md5Size<0) throw new java.io.IOException("Invalid chunk header size:"+md5Size);
				ByteArrayOutputStream baosM = new ByteArrayOutputStream();
				// Read buffer capped at 32768 bytes; the inner loop asks only for what the record
				// still lacks.
				byte[] mb = new byte[Math.min(md5Size, 32768)];
				while(baosM.size()<md5Size){
					bytesRead = in.read(mb,0,Math.min(mb.length, md5Size-baosM.size()));
					if(bytesRead<0) break;
					baosM.write(mb,0,bytesRead);
				}
				md5s.append(new String(baosM.toByteArray()).substring(4)+"\r\n");

				bytesRead = in.read(b1);
				int eSize = Integer.parseInt((new String(b1)).trim());
				byte[] b = new byte[32768];
				while(baosE.size()<eSize&&bytesRead>=0){
					if(baosE.size()+b.length>eSize)
						b = new byte[eSize-baosE.size()];
					bytesRead = in.read(b);
					if(bytesRead>=0)
						baosE.write(b,0,bytesRead);
				}
				// Only the payload's byte count matters, so the buffer is emptied per record.
				baosE.reset();
			}
		}finally{
			in.close();
		}
		return md5s.toString();
	}
	/**
	 * Deletes the file named by fileName, writes the object with Java serialization to a new file
	 * type_MMddyyyyHHmmss.obj in the preferences directory, and records that name in syncType
	 * under type plus "Snapshot"; type "source" gives key sourceSnapshot, the key the two-way run
	 * reads. The old file is removed before the new one is written.
	 */
	public void saveSnapshot(String type,String fileName,Object list) throws Exception {
		if (!fileName.equals("")) new File(Common.getPrefsDir() + fileName).delete();
		fileName = type+"_"+sdf.format(new Date())+".obj";
		syncType.put(type+"Snapshot",fileName);
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(Common.getPrefsDir() + fileName));
		try{
			oos.writeObject(list);
		}finally{
			oos.close();
		}
	}
	/**
	 * Saves both listings, then runs saveSettings and sends updateSettings with the preferences,
	 * which contain this syncType and its new file names.
	 */
	public void takeSnapshots(Properties syncType,ArrayList srcList,ArrayList dstList) throws Exception {
		saveSnapshot("source",syncType.getProperty("sourceSnapshot",""),srcList);
		saveSnapshot("destination",syncType.getProperty("destinationSnapshot",""),dstList);
		Common.doCommandNow("saveSettings","run",PrefsMonitor.getPrefs());
		Common.doCommandNow("updateSettings","send",PrefsMonitor.getPrefs());
	}

	/**
	 * Each side's entries indexed by upper-cased relative path with a leading slash; filled by the
	 * lister threads and used by handleSync and the two-way checks.
	 */
	Properties pathLookupSrc = new Properties();
	Properties pathLookupDst = new Properties();
	/**
	 * Adds one preview row: action type, the side the entry is on with its short size, the other
	 * side only for copy, the entry's modified time, the counterpart's modified2 from handleSync,
	 * and relativePath. The destination prefix is checked first; an entry under neither URL gets
	 * an empty side name, and zero times show blank.
	 */
	public void previewAdd(HashMap p,String type,String url1,String url2){
		java.util.Vector items = new java.util.Vector();
		items.addElement(type);
		String location = "";
		String altLocation = "";
		String url = Sync.getProperty(p, "url");
		if(Common.url_decode(url).startsWith(Common.url_decode(url2))){
			location = "dst";
			altLocation = "src";
		}else if(Common.url_decode(url).startsWith(Common.url_decode(url1))){
			location = "src";
			altLocation = "dst";
		}
		location += ":"+Common.format_bytes_short(getProperty(p,"size","0"));
		altLocation += ":"+Common.format_bytes_short(getProperty(p,"size","0"));
		items.addElement(location);
		if(type.equals("copy")){
			items.addElement(altLocation);
		}else{
			items.addElement("");
		}
		long modified = Long.parseLong(getProperty(p,"modified","0"));
		if(modified == 0){
			items.addElement("");
		}else{
			items.addElement(previewFormat.format(new Date(modified)));
		}
		modified = Long.parseLong(getProperty(p,"modified2","0"));
		if(modified == 0){
			items.addElement("");
		}else{
			items.addElement(previewFormat.format(new Date(modified)));
		}
		items.addElement(getProperty(p,"relativePath"));
		previewList.addElement(items);
	}
	/**
	 * Reads a map value as text through toString; a missing or null value gives defaultVal.
	 */
	public static String getProperty(HashMap p,String key,String defaultVal){
		String val = null;
		if(p.get(key)==null){
			val = defaultVal;
		}else{
			val = p.get(key).toString();
		}
		return val;
	}
	/**
	 * No default, so a missing key gives null.
	 */
	public static String getProperty(HashMap p,String key){
		return getProperty(p,key,null);
	}
}
