/*
 * Searches stories across downloaded issues and, when online, merges in results from a server
 * search before handing the combined list to listeners. search resets shared state and runs the
 * local search on a new thread, while ServerRequestTask reports to onApiResult. Each side sets its
 * done flag under the controller's lock, and whichever finishes second calls notifyResults.
 * Results are grouped per issue id, with stories deduplicated by story id through mergeResults and
 * containsItem. notifyResults wraps the list in a BillingResult and posts it through handler.
 */
package com.garrotor.amreader.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.listener.ApiCallback;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.IssueGroup;
import com.garrotor.amreader.model.IssueList;
import com.garrotor.amreader.model.Story;

import java.util.ArrayList;

public class SearchController implements ApiCallback {

	private Context context;
	private Issue currentIssue;
	private ArrayList<IssueGroup> results;
	/**
	 * Both flags start false for each search; only the side that finds the other already true
	 * sends the results.
	 */
	boolean localSearchDone = false, remoteSearchDone = false;
	/**
	 * Scratch flag shared by the merge loops in searchIssues and onApiResult.
	 */
	private boolean duplicateFound = false;
	String query;
	ArrayList<ApiCallback> listeners = new ArrayList<ApiCallback>();

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Null entries from the constructor's varargs are skipped; the task argument passed on
			// is always null.
			for (ApiCallback item : listeners) {
				if(item != null)
					item.onApiResult(null, (BillingResult) msg.obj);
			}
		};
	};

	/**
	 * Returns null when the issue yields no stories, so callers leave that issue out of the
	 * results.
	 */
	private IssueGroup buildResult(Issue issue, String text, boolean isDownloaded) {
		IssueGroup result = new IssueGroup();
		String id = issue.getId();
		String title = issue.getTitle();
		ArrayList<Story> allItems;

		// Callers here always pass true, so stories come from the database search for text.
		if (isDownloaded)
			allItems = ReaderApplication.database.searchStories(issue.getId(), text);
		else
			allItems = ReaderApplication.database.getStories(issue.getId());

		if (allItems == null || allItems.size() <= 0) {
			return null;
		}

		result.setIssueId(id);
		result.setStories(allItems);

		// The group whose title matches the current issue is labelled "IN CURRENT ISSUE"; others
		// are upper-cased in the configured locale, e.g. "Spring edition" becomes "SPRING
		// EDITION".
		if (currentIssue != null)
			result.setTitle(title.equals(currentIssue.getTitle()) ? "IN CURRENT ISSUE" : title.toUpperCase(context.getResources().getConfiguration().locale));
		else
			result.setTitle(issue.getTitle().toUpperCase(context.getResources().getConfiguration().locale));

		return result;
	}

	public SearchController(Context context, ApiCallback... listeners) {
		this.context = context;
		// A null varargs array leaves the listener list empty.
		if (listeners != null) {
			for (ApiCallback callback : listeners) {
				this.listeners.add(callback);
			}
		}

		this.results = new ArrayList<IssueGroup>();
	}

	// Utility method to get a list of downloaded issues.
	private ArrayList<Issue> getDownloadedIssues() {
		Log.d("SearchMenu", "getDownloadedIssueList");
		ArrayList<Issue> result = new ArrayList<Issue>();
		try {
			String currentIid = "0";
			ArrayList<String> downloadedList = ReaderApplication.database.getDownloadedIssueIds();

			// The current issue is added even if it is not in the downloaded list, and its id is
			// then skipped in the loop so it is not added twice.
			if (currentIssue != null) {
				result.add(currentIssue);
				currentIid = currentIssue.getId();
			}
			if (downloadedList != null) {
				for (String iid : downloadedList) {
					if (!iid.equals(currentIid)) {
						Issue item = ReaderApplication.database.getIssueById(iid);
						result.add(item);
					}
				}
			}

			// The order from IssueList.sort becomes the order of groups in the results.
			if (result.size() > 0)
				IssueList.sort(result);
		} catch (Exception ex) {
			// On an exception, the issues gathered so far are still returned.
			ex.printStackTrace();
		}

		return result;
	}

	// Search in all downloaded issues
	final void searchIssues(final String text) {
		ArrayList<Issue> allIssues = getDownloadedIssues();
		IssueGroup newItem;

		// Each issue is guarded on its own, so a failure on one still lets the others be searched.
		for (Issue item : allIssues) {
			try {
				newItem = buildResult(item, text, true);
				if (newItem != null) {
					duplicateFound = false;
					// Groups are keyed by issue id; an existing group for the same issue absorbs
					// the new stories instead of a second group being added.
					for (IssueGroup newGroup : results) {
						if (newItem.getIssueId().equals(newGroup.getIssueId())) {
							mergeResults(newGroup, newItem);
							duplicateFound = true;
							break;
						}
					}
					if (duplicateFound == false) {
						results.add(newItem);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void notifyResults() {
		BillingResult br = new BillingResult(ApiAction.ActionSearch, results, ResultStatus.Success, null);
		Message m = handler.obtainMessage(0, br);
		handler.sendMessage(m);
	}
	
	public void search(final Context context, Issue issue, final String text) {

		Log.d("execSearchInStoryList", "search text : " + text);
		// State is reset before any thread starts, so the previous search's groups and flags are
		// not carried over.
		results.clear();
		this.query = text;
		this.currentIssue = issue;
		this.context = context;
		this.localSearchDone = false;
		this.remoteSearchDone = false;
		
		if(ReaderApplication.isOnline) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Holds the controller, as onApiResult does, while it adds to results and
					// checks the other search's flag, so the results are sent once, when both are in.
					try {
						synchronized (SearchController.this) {
							searchIssues(query);
							localSearchDone = true;
							if(remoteSearchDone) {
								notifyResults();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
	
			// Remote search; its results arrive in onApiResult
			new ServerRequestTask(this).search(query);
		}
		else {
			// Offline there is no remote side, so the local search notifies directly, without the
			// lock or the flags.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						searchIssues(query);
						notifyResults();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	// Merges search results obtained from different sources together
	public void mergeResults(IssueGroup issueGroup, IssueGroup items) {
		// Appends only stories whose id is not already in issueGroup and keeps the existing order,
		// e.g. stories 1,2 merged with 2,3 gives 1,2,3.
		for (Story story : items.getStories()) {
			if (containsItem(issueGroup, story) == false) {
				issueGroup.getStories().add(story);
			}
		}
	}

	/**
	 * Synchronized with the local thread's block, so results and the done flags change under one
	 * lock.
	 */
	@Override
	public synchronized void onApiResult(ServerRequestTask task, BillingResult result) {
		// A failed or other-action result adds nothing, but the flag below is still set so the
		// local side's results get sent.
		if(result.isSuccess() && result.getAction() == ApiAction.ActionSearch) {
			ArrayList<IssueGroup> remoteResults = (ArrayList<IssueGroup>) result.getData();
			// The remote group for the current issue is merged first; removing it and breaking at
			// once stops the loop from going on over the changed list.
			if(currentIssue != null) {
				for (IssueGroup r : remoteResults) {
					if(r.getIssueId().equals(currentIssue.getId())) {
						duplicateFound = false;
						for (IssueGroup newItem : results) {
							if (r.getIssueId().equals(newItem.getIssueId())) {
								mergeResults(newItem, r);
								duplicateFound = true;
								break;
							}
						}
						if (duplicateFound == false) {
							results.add(r);
						}
						remoteResults.remove(r);
						break;
					}
				}
			}
			// The remaining groups merge by issue id: with local A(1,2) and remote A(2,3), B(4), A
			// becomes 1,2,3 and B is appended.
			for (IssueGroup newItem : remoteResults) {
				duplicateFound = false;
				for (IssueGroup resultsItem : results) {
					if (newItem.getIssueId().equals(resultsItem.getIssueId())) {
						mergeResults(resultsItem, newItem);
						duplicateFound = true;
						break;
					}
				}
				if (duplicateFound == false) {
					results.add(newItem);
				}
			}				
		}
		remoteSearchDone = true;
		if(localSearchDone) {
			notifyResults();
		}
	}

	/**
	 * Runs on the caller's thread and replaces results with fresh groups, without merging or
	 * touching the done flags.
	 */
	public void searchLocal(final String text) {
		results.clear();
		ArrayList<Issue> allIssues = getDownloadedIssues();
		IssueGroup newItem;

		for (Issue item : allIssues) {
			try {
				newItem = buildResult(item, text, true);
				if (newItem != null) {
					results.add(newItem);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		notifyResults();
	}
	
	/**
	 * Matches by story id with equals.
	 */
	public boolean containsItem(IssueGroup results, Story story) {
		boolean duplicate = false;
		for (Story item : results.getStories()) {
			if (story.getId().equals(item.getId())) {
				duplicate = true;
				break;
			}
		}
		return duplicate;
	}
}
