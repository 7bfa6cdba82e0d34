package com.cyvatec.sync;

import java.util.ArrayList;
import java.util.Properties;

public class SyncCopier {

	public static String runSync(Properties sync, boolean overridePreview, boolean singleThread, boolean forcePreview) {
		return "";
	}

	public static void runSyncGui(Properties pp) {
	}

	public static void doSync(Sync sync, ArrayList modifiedList, ArrayList deleteList, ArrayList conflictList, String url1, String url2, Properties options, SyncObj target) throws Exception {
	}
}
