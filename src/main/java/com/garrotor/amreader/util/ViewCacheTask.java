/*
 * Writes one page's rendered HTML to the on-disk cache on a background-priority thread, then marks
 * the Document as cached with status 1. The file lands under the application's cache path as
 * <issue>/<story>/cached_<orientation>_<page>.html.0, so landscape and portrait copies of a page
 * are kept apart.
 */
package com.garrotor.amreader.util;

import android.util.Log;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.model.Document;

import java.io.File;
import java.io.IOException;

public class ViewCacheTask  implements Runnable{
	private final String tag = "ReaderViewCaching";
	private Document selection;
	private String source;
	public ViewCacheTask(Document selection, String orgData) {
		this.selection = selection;
		this.source = orgData;
	}

	public static int retryCount = 3;
	private synchronized void writeCache() {

		// Skips work when there is no data, the selection has no story, or it is already cached,
		// so a second task for a cached selection writes nothing.
		if (source != null && selection.hasStory()  && !selection.isCached()) {
			String data = source;
			String path = ReaderApplication.getInstance().getCachePath()+ "/%s/%s/";
			String file;
			// For example page 4 in portrait gives cached_portrait_4.html.0.
			if(selection.isLandscape())
				{	file = String.format("cached_%s_%s.html.%s", "landscape", selection.getPageNumber(),0);
				
				}
			else
				{	file = String.format("cached_%s_%s.html.%s", "portrait", selection.getPageNumber(),0);
				}
			
			if (selection.hasStory()) {
				path = String.format(path, selection.getIssueId(), selection.getStoryId());
			} else {
				path = String.format(path, selection.getIssueId(), selection.getTocId());
			}

			try {
				File cacheFile = new File(path, file);
				// The file is written only when it does not exist yet. An existing file still
				// marks the selection as cached.
				if (!cacheFile.exists()) {
					FileUtil.writeFile(data, path, file);
				}
				Log.d(tag, "Write file cache : " + path + file);
				selection.setCached(true);
				selection.setStatus(1);
				
			} catch (IOException e) {
				// A write error is only logged and leaves the selection uncached.
				Log.d(tag, "Write file cache error : "+e.getMessage());
			}
		} 
	}

	@Override
	public void run() {
		// Lowers this thread's priority so caching competes less with the UI thread.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		writeCache();
	}

}
