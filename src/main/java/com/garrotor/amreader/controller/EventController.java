/*
 * Receives numeric event codes and either acts on them itself, by starting issue or story
 * downloads, or relays them to registered Handlers through the dispatcher. Constructing one stores
 * it as the static instance and makes it Analytics' download listener; clearHandlers undoes both
 * along with the handler list. Issues are rebuilt by parsing the raw data the database holds for
 * an issue id.
 */
package com.garrotor.amreader.controller;

import android.content.Context;
import android.util.Log;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.activity.IssueDetailActivity;
import com.garrotor.amreader.download.Analytics;
import com.garrotor.amreader.download.IssueDownloader;
import com.garrotor.amreader.fragment.ReaderFragment;
import com.garrotor.amreader.model.DownloadItem;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.network.DataParser;
import com.garrotor.amreader.settings.AccountManager;

import java.util.ArrayList;

public class EventController extends EventDispatcher {

	private static final String TAG = EventController.class.getSimpleName();
	private static EventController instance;
	private Context context;

	/**
	 * The most recently constructed controller takes the static slot; getInstance returns null
	 * before any construction and after clearHandlers.
	 */
	public EventController(Context context) { instance = this;
		this.context = context;
		Analytics.downloadListener = this;
	}

	public static EventController getInstance() {
		return instance;
	}

	/**
	 * Returns null when the database has no raw data for the id, and also when reading or parsing
	 * throws, because the exception is swallowed.
	 */
	public Issue loadIssue(String issueId) {
		Issue issue = null;
		try {
			String data = ReaderApplication.database.getIssueRawData(issueId);

			DataParser parser = new DataParser();

			if(data != null) {
				parser.setSource(data, true);		
				issue = parser.parseIssue();
			}
		}
		catch(Exception e) {
		}
		return issue;
	}

	public Issue getIssue(String issueId) {
		return loadIssue(issueId);
	}

	@Override
	public void clearHandlers() {
		super.clearHandlers();
		instance = null;
		Analytics.downloadListener = null;
	}

	/**
	 * Codes 0, 32, 1, 29 and 30 start work here; 21 is relayed as -21 with no data; every other
	 * code, including those listed explicitly, is relayed unchanged with arg1 and arg2 of -1. The
	 * result is always false.
	 */
	@Override
	public boolean handleEvent(int code, String action, Object data) {
		IssueDownloader issueDownloader;

		switch (code) {
		case 0:
			Issue issue = (Issue) data;
			this.openIssue(issue);
			break;
		case 32:			
			// The current account is saved before the preview download begins.
			AccountManager manager = new AccountManager(this.context);
			manager.saveAccount(ReaderApplication.getInstance().getAccount());
			this.previewIssue((Issue) data);
			break;
		case 21:
			// forwarded with the negated code
			dispatchMessage(-21, -1, -1, null);
			break;
		case 1:
			this.downloadStory(action, (Story) data);
			break;
		case 22:
			dispatchMessage(22, -1, -1, data);
			break;
		case -7:
			dispatchMessage(-7, -1, -1, data);
			break;
		case 14:
			dispatchMessage(14, -1, -1, data);
			break;
		case 27:
			dispatchMessage(27, -1, -1, data);
			break;
		case 28:
			dispatchMessage(28, -1, -1, data);
			break;
		case 29:
			issueDownloader = new IssueDownloader(context, this);
			issueDownloader.downloadIssue((Issue) data, null, null, null);
			break;
		case 30:
			issueDownloader = new IssueDownloader(context, this);
			// The raw ArrayList and the action string are passed as the downloader's third and
			// fourth arguments.
			issueDownloader.downloadIssue(null, null, (ArrayList) data, action);
			break;
		default:
			dispatchMessage(code, -1, -1, data);
			break;
		}
		return false;
	}

	public boolean openIssue(Issue issue) {
		// Both screens' download flags are cleared before the asynchronous download starts.
		ReaderFragment.isDownloading = false;
		IssueDetailActivity.isDownloading = false;
		IssueDownloader issueDownloader = new IssueDownloader(context, this);
		issueDownloader.downloadIssueAsync(issue);
		return true;
	}

	/**
	 * Does nothing unless the issue's download queue holds an item for this story; then marks that
	 * item requested and starts a download of this one story. Returns true either way.
	 */
	public boolean downloadStory(String issueId, Story story) {
		if(story != null) {
			ArrayList<DownloadItem> items = ReaderApplication.getInstance().getDownloadQueues().get(issueId);
			DownloadItem item = ReaderApplication.getInstance().findDownloadItem(items, story.getId());
			if(item != null)
			{
				Log.d(TAG, "StoryDownload : "+item.getStatus());
				item.setRequested(true);
				if(item.getStatus().equals(DownloadItem.STATUS_PENDING)) {
				}
				new IssueDownloader(context, this).downloadIssue(null, story, null, null);
			}
		}
		return true;
	}

	/**
	 * Goes through handleEvent, which always returns false, so this overload returns false while
	 * the two-argument one returns true.
	 */
	public boolean downloadStory(int code, String issueId, Story story) {
		return handleEvent(code, issueId, story);
	}

	/**
	 * Unlike openIssue, this calls downloadIssue rather than downloadIssueAsync, passing the issue
	 * as the first argument.
	 */
	public boolean previewIssue(Issue issue) {
		ReaderFragment.isDownloading = false;
		IssueDetailActivity.isDownloading = false;
		IssueDownloader issueDownloader = new IssueDownloader(this.context, this);
		issueDownloader.downloadIssue(issue, null, null, null);
		return true;
	}

}
