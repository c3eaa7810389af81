/*
 * Downloads an issue, a single story or a list of missing files onto local storage and reports
 * progress through numeric messages on an EventDispatcher. For an issue, downloadIssueAsync runs
 * unzipIssue on an executor: it fixes the issue folder, fetches the cover, thumbnail and banner,
 * writes the properties and section scripts, and downloads and unpacks the data zip. It then calls
 * downloadIssue, which builds a list of DownloadItems (PDF pages first, then each story's files)
 * and submits each item from the saved progress index onward to a per-group ExecutorQueue.
 * runDownload fetches one item, retries, and updates the story-level item's status. The instance
 * caches issuePath, while the static settings and downloadActive are shared by every instance.
 */
package com.garrotor.amreader.download;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.AppConstants;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.ReadingMode;
import com.garrotor.amreader.controller.EventController;
import com.garrotor.amreader.controller.EventDispatcher;
import com.garrotor.amreader.model.DesignPack;
import com.garrotor.amreader.model.DownloadItem;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.PdfPage;
import com.garrotor.amreader.model.Section;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.model.StoryElement;
import com.garrotor.amreader.network.DownloadUtils;
import com.garrotor.amreader.network.ExecutorQueue;
import com.garrotor.amreader.network.FileHelper;
import com.garrotor.amreader.network.ZipExtractor;
import com.garrotor.amreader.settings.DownloadSettings;
import com.garrotor.amreader.util.AppUtils;
import com.garrotor.amreader.util.DataUtil;
import com.garrotor.amreader.view.issuelist.IssueListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class IssueDownloader {

	private final String logTag = "IssueDownloader";
	/**
	 * Set on each pass of downloadScripts and read only there.
	 */
	private String currentSectionName = null;

	/**
	 * Filled on the first lookup by findDownloadItem from the application's story items map, then
	 * kept, so later lookups search this same list whatever issue id they pass.
	 */
	ArrayList<DownloadItem> storyItems;
	Context context;
	int pageIndex = 0;
	private Section currentSection;
	/**
	 * Empty until initIssuePath or prepareIssuePath sets it; resolveStoryPath, getPdfPath and
	 * downloadScripts only compute it when it is empty, so once set it is reused by later calls on
	 * this instance.
	 */
	private String issuePath = "";
	/**
	 * prepareIssuePath replaces this helper with a new one on every call.
	 */
	private FileHelper fileHelper = new FileHelper();

	/**
	 * finishDownloads only runs its stop steps while this is 0, and sets it to 1 when it does.
	 */
	public static int downloadActive = 0; // 0 = not active download ; 1 =
												// active download
	static DownloadSettings settings;
	/**
	 * Receives the message codes used below: -1 from notifyIssueChanged and notifyIssueProgress,
	 * -2 from notifyIssueError, -5 from notifyIssueStatus, -6 from notifyStoryComplete, -99 from
	 * notifyIssueResult and -100 from finishDownloads.
	 */
	private EventDispatcher listener;

	public IssueDownloader(Context context, EventDispatcher listener) {
		this.listener = listener;
		settings = new DownloadSettings(context);
		this.context = context;
	}

	/**
	 * Returns the folder that fileHelper.getFolder gives for sourceUrl under the issue folder;
	 * callers pass the story id, so every file of a story shares one folder.
	 */
	private String resolveStoryPath(Story story, String sourceUrl) {

		if (fileHelper == null) {
			fileHelper = new FileHelper();
		}
		if (issuePath.isEmpty() || issuePath.equals("") || issuePath == null) {
			issuePath = initIssuePath(story.getIssueId());
		}

		return fileHelper.getFolder(issuePath, sourceUrl);
	}

	/**
	 * Order matters: the content URL comes first, then the images, videos and audios, because
	 * addDownloadItems marks the first and last positions by index in this list. Empty URLs and
	 * the literal text "null" are skipped.
	 */
	private ArrayList<String> collectStoryUrls(Story story) {
		ArrayList<String> urls = new ArrayList<String>();

		// The content URL is wrapped in a StoryElement only so that the same getUrl checks apply
		// to it.
		StoryElement storyItem = new StoryElement();
		storyItem.setUrl(story.getContentUrl());
		if (!storyItem.getUrl().trim().equals("null") && !storyItem.getUrl().isEmpty()) {
			urls.add(storyItem.getUrl());
		}

		ArrayList<StoryElement> images = story.getImages();
		if (images != null) {
			for (int i = 0; i < images.size(); i++) {
				StoryElement imageItem = images.get(i);

				if (!imageItem.getUrl().trim().equals("null") && !imageItem.getUrl().isEmpty()) {
					urls.add(imageItem.getUrl());
				}
			}
		}

		ArrayList<StoryElement> video = story.getVideos();
		if (video != null) {
			for (int i = 0; i < video.size(); i++) {
				StoryElement videoItem = video.get(i);

				if (!videoItem.getUrl().trim().equals("null") && !videoItem.getUrl().isEmpty()) {
					urls.add(videoItem.getUrl());
				}
			}
		}

		ArrayList<StoryElement> audio = story.getAudios();
		if (audio != null) {
			for (int i = 0; i < audio.size(); i++) {
				StoryElement audioItem = audio.get(i);

				if (!audioItem.getUrl().trim().equals("null") && !audioItem.getUrl().isEmpty()) {
					urls.add(audioItem.getUrl());
				}
			}
		}

		return urls;
	}

	/**
	 * Only an item that is not yet complete is moved to STATUS_STARTED, so a finished story is not
	 * marked as started again.
	 */
	private void markDownloadStarted(DownloadItem story) {
		if (story != null && !story.isComplete()) {
			Log.d(logTag, "setStartDownloadItem at storyId = " + story.getStoryId());
			story.setStatus(DownloadItem.STATUS_STARTED);
		}
	}

	/**
	 * Each attempt with result 0 calls this again with retry + 1. Starting at 1, that allows three
	 * downloads, and the fourth call gives up. Only the last attempt runs the position and
	 * notification steps.
	 */
	private void runDownload(DownloadItem di, int retry, boolean isStoryDownload, boolean isMissingDownload) {
		int result = 0;
		// give up after three attempts
		if (retry > 3) {
			result = DownloadUtils.RESULT_FAILED;

			// Exhausted retries stop the downloads and record the item as missing for this issue,
			// so a later missing-files run can fetch it.
			finishDownloads(di.getIssueId());
			IssueDownloader.settings.addMissingItem(di.getIssueId(), di);
		} else if (di != null) {
			// PDF items download from the page URL with its download parameter. Other items use
			// their own URL, and the NO_CONTENT marker skips the network entirely, so a story
			// without media still reaches its LAST-position handling.
			if (di.isPdf()) {
				result = DownloadUtils.downloadArticleFile(di.getPath(), getFileName(di.getPdfPage().getUrl()), di.getPdfPage().getUrl(), di.getPdfPage().getDownloadParam());
			} else {
				if (!di.getUrl().equals(AppConstants.NO_CONTENT)) {
					result = DownloadUtils.downloadFile(di.getPath(), getFileName(di.getUrl()), di.getUrl());
				} else {
					result = DownloadUtils.RESULT_NO_CONTENT;
				}

			}

			if (result == DownloadUtils.RESULT_RETRY) {
				runDownload(di, retry + 1, isStoryDownload, isMissingDownload);
				return;
			} else if (result == DownloadUtils.RESULT_FAILED) {
				finishDownloads(di.getIssueId());
			} else if (result == DownloadUtils.RESULT_OK && isMissingDownload) {
				// The Analytics hook runs only when removeMissingItem returns 0 after a successful
				// missing-file download.
				if (settings.removeMissingItem(di.getIssueId(), di) == 0) {
					Analytics.onMissingFilesDownloaded();
				}
			}
		}

		// The status change goes to the story-level item found by issue and story id, not to this
		// per-file item. A LAST item finishes the story, a FIRST item starts it, and items in
		// between change nothing.
		if (di.isStoryItem()) {
			if (di.getPosition().equals(DownloadItem.POSITION_LAST)) {
				DownloadItem storyItem = findDownloadItem(di.getIssueId(), di.getStoryId());
				handleEndDownload(storyItem, di.getIssueId(), di.getStory());
			} else if (di.getPosition().equals(DownloadItem.POSITION_FIRST)) {
				DownloadItem storyItem = findDownloadItem(di.getIssueId(), di.getStoryId());
				markDownloadStarted(storyItem);
			}

		}
		// This flag holds the negation of downloadIssue's own story flag, so this branch runs for
		// issue and missing-file downloads. The else branch runs for a single story, but only at
		// its last item.
		if (isStoryDownload) {
			if (!di.isPdf()) {
				notifyIssueChanged(di.getIssueId());
			} else {
				// Each PDF item ends with a -2 message whose message text is null, while other
				// items send -1.
				notifyIssueError(di.getIssueId(), null);
			}
		} else if (di.getPosition().equals(DownloadItem.POSITION_LAST) && !isStoryDownload) {
			Analytics.onStoryDownloaded();
		}
	}

	/**
	 * The status is set to FINISHED before isComplete is checked, so the -6 story-complete message
	 * is sent only when the item reports complete after that change.
	 */
	private void handleEndDownload(DownloadItem story, String issueId, Story fullStory) {
		if (story != null) {
			Log.d(logTag, "handle_end_download at storyId = " + story.getStoryId());
			story.setStatus(DownloadItem.STATUS_FINISHED);
		}
		if (story != null && story.isComplete()) {
			notifyStoryComplete(issueId, fullStory.getId());
		}
	}

	private void addDownloadItems(Story story, ArrayList<DownloadItem> itemArray, int startIndex) {
		// The story HTML is written into the story's folder before any of its items are queued.
		fileHelper.writeFile(resolveStoryPath(story, story.getId()), "story.html", story.getHtml());
		ArrayList<String> storyContentUrls = collectStoryUrls(story);

		// A story with no URLs still gets one NO_CONTENT item at position LAST, so runDownload can
		// finish the story without a download.
		if (storyContentUrls.size() == 0) {
			DownloadItem storyItem = new DownloadItem();
			storyItem.setStoryItem(true);
			storyItem.setPosition(DownloadItem.POSITION_LAST);
			storyItem.setStoryId(story.getId());
			storyItem.setIssueId(story.getIssueId());
			storyItem.setPath(resolveStoryPath(story, story.getId()));
			storyItem.setUrl(AppConstants.NO_CONTENT);
			storyItem.setStory(story);
			itemArray.add(storyItem);

		}

		for (int i = 0; i < storyContentUrls.size(); i++) {
			DownloadItem storyItem = new DownloadItem();
			storyItem.setStoryItem(true);
			// A single URL is LAST only. With several URLs, index 0 is FIRST and the final index
			// is LAST, and the items in between get no position. For example, 3 URLs give FIRST,
			// none, LAST.
			if (storyContentUrls.size() == 1) {
				storyItem.setPosition(DownloadItem.POSITION_LAST);
			} else if (i == 0) {
				storyItem.setPosition(DownloadItem.POSITION_FIRST);
			} else if (i == storyContentUrls.size() - 1) {
				storyItem.setPosition(DownloadItem.POSITION_LAST);
			}

			// The item will land at index itemArray.size(), so this marks as finished the items
			// that fall before the saved resume index. For example, with startIndex 12 and 5 items
			// already listed, the new item at index 5 is skipped on resume and counts as done.
			if (startIndex > itemArray.size()) {
				storyItem.setStatus(DownloadItem.STATUS_FINISHED);
			}
			storyItem.setStoryId(story.getId());
			storyItem.setIssueId(story.getIssueId());
			storyItem.setPath(resolveStoryPath(story, story.getId()));
			storyItem.setUrl(storyContentUrls.get(i));
			storyItem.setStory(story);
			itemArray.add(storyItem);
		}
	}

	private void notifyIssueResult(String issueId, String title, boolean result) {
		Bundle notification = new Bundle();
		notification.putString("issueId", issueId);
		notification.putString("issueName", title);
		notification.putBoolean("success", result);
		// The count stays 0 if the lookup below throws.
		int downloadingCount = 0;
		if (!result) ReaderApplication.getInstance().removeDownloadingIssue(issueId); // a failed issue is no longer downloading
		try {
			downloadingCount = ReaderApplication.getInstance().getDownloadingIssues()
					.size();
		} catch (Exception e) {
		}
		// The result message is sent only when no other issue is still downloading and the network is
		// up. Otherwise this falls back to finishDownloads. A failure reading the downloading list
		// leaves the count at 0.
		if (downloadingCount == 0 && AppUtils.isNetworkAvailable()) {
			listener.dispatchMessage(-99, -1, -1, notification);
		} else {
			finishDownloads(issueId);
		}
	}

	/**
	 * Sends code -5 with the issue id and the success flag, and no name.
	 */
	private void notifyIssueStatus(String issueId, boolean result) {
		Bundle notification = new Bundle();
		notification.putString("issueId", issueId);
		notification.putBoolean("success", result);
		listener.dispatchMessage(-5, -1, -1, notification);
	}

	/**
	 * Returns an empty list when the issue has no sections; otherwise the stories come from
	 * DataUtil.extractStories.
	 */
	private ArrayList<Story> toStoryList(Issue sourceData) {
		ArrayList<Story> stories = new ArrayList<Story>();
		ArrayList<Section> sections = sourceData.getSections();
		if (sections != null) {
			stories = DataUtil.extractStories(sections);
		}
		return stories;
	}

	private DownloadItem findDownloadItem(String issueId, String storyId) {
		if (storyItems == null) {
			storyItems = ReaderApplication.getInstance().getStoryItemsMap().get(issueId);
		}

		return ReaderApplication.getInstance().findStoryItem(
				storyItems, storyId);
	}

	/********************** Executing methods *************************/

	public static String getFileName(String sourceUrl) {
		// Keeps the text after the last '/'. With no slash, lastIndexOf gives -1, so the whole
		// string is returned. For example, "a/b/page.pdf" gives "page.pdf", and a trailing slash
		// gives "".
		int idx = sourceUrl.lastIndexOf('/') + 1;
		return sourceUrl.substring(idx);
	}

	private void unzipIssue(Issue issue) {
		// This must run first: it sets issuePath, and the cover downloads and script writes below
		// go into that folder.
		String destPath = prepareIssuePath(issue);
		if (destPath == null) {
			return;
		}

		copyIssueFiles(issue);
		downloadScripts(issue);
		try {
			// The data zip is downloaded into the content folder and unpacked in place. Once it is
			// unpacked the archive is deleted, and the story and PDF downloads start through
			// downloadIssue.
			int res = DownloadUtils.downloadFile(destPath, getFileName(issue.getDataPackage().getZipUrl()), issue.getDataPackage().getZipUrl());
			File file = new File(destPath);

			if (res == DownloadUtils.RESULT_OK) {
				ZipExtractor unzip = new ZipExtractor();
				try {
					boolean isUnziped = unzip.unzip(destPath + "/" + getFileName(issue.getDataPackage().getZipUrl()), destPath);
					Log.d("StoreIssueDetailAction", "unzip done");
					if (isUnziped) {
						String filePath = destPath + "/" + getFileName(issue.getDataPackage().getZipUrl());

						new File(filePath).delete();

						notifyIssueStatus(issue.getId(), isUnziped);

						// An issue that was waiting in the queued list is removed from it and
						// passed to startQueuedIssue before its own content download starts.
						if (ReaderApplication.getInstance().getQueuedIssues().contains(issue.getId())) {
							ReaderApplication.getInstance().removeQueuedIssue(issue.getId());
							ReaderApplication.getInstance().startQueuedIssue(issue.getId());
						}
						downloadIssue(issue, null, null, null);
					} else {
						// On a failed unpack, only the folder's direct entries are deleted, each
						// with File.delete, and a false result is reported.
						if (file.isDirectory()) {
							String[] children = file.list();
							for (int i = 0; i < children.length; i++) {
								new File(file, children[i]).delete();
							}
						}
						notifyIssueResult(issue.getId(), issue.getName(), false);
					}
				} catch (Exception e) {
					Log.d("StoreIssueDetailAction", "unzip fail");
					if (file.isDirectory()) {
						String[] children = file.list();
						for (int i = 0; i < children.length; i++) {
							new File(file, children[i]).delete();
						}
					}
					notifyIssueResult(issue.getId(), issue.getName(), false);
					e.printStackTrace();
				}
			} else {
				// When the zip download itself fails, the false result is sent only while
				// Analytics.downloadListener is set.
				if (Analytics.downloadListener != null) {
					notifyIssueResult(issue.getId(), issue.getName(), false);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates the issuePath field as well as returning it.
	 */
	private String initIssuePath(String issueId) {
		String issuesPath = ReaderApplication.getInstance().getIssuesPath();
		issuePath = fileHelper.getFolder(issuesPath, issueId);
		return issuePath;
	}

	private void downloadScripts(Issue issue) {
		// properties.js is written before the per-section scripts, and both go into issuePath.
		writeIssueProperties(issue);
		ArrayList<Section> sections = issue.getSections();
		int sectionsCnt = sections.size();
		for (int i = 0; i < sectionsCnt; i++) {
			// Each section has its own try, so an exception in one section does not stop the
			// scripts of the sections after it.
			try {
				currentSection = sections.get(i);
				currentSectionName = currentSection.getName();
				if (issuePath.isEmpty() || issuePath.equals("") || issuePath == null) {
					issuePath = initIssuePath(issue.getId());
				}
				// Sections without a name or a script produce no file; the others are written as
				// "<section name>.js".
				if (currentSectionName != null && currentSection.getScript() != null) {
					fileHelper.writeFile(issuePath, currentSectionName + ".js",
							currentSection.getScript().toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * PDF pages go in the "pdfs" folder under the issue folder.
	 */
	private String getPdfPath(String issueId) {
		if (issuePath.isEmpty() || issuePath.equals("") || issuePath == null) {
			issuePath = initIssuePath(issueId);
		}
		return fileHelper.getFolder(issuePath, "pdfs");
	}

	private void copyIssueFiles(Issue issue) {
		ArrayList<String> sources = new ArrayList<String>();

		// Only URLs that are neither empty nor the literal text "null" are fetched, and their
		// results are not checked.
		if (!issue.getCoverUrl().equals("null") && !issue.getCoverUrl().isEmpty()) {
			sources.add(issue.getCoverUrl());
		}
		if (!issue.getThumbnailUrl().equals("null") && !issue.getThumbnailUrl().isEmpty()) {
			sources.add(issue.getThumbnailUrl());
		}
		if (!issue.getBannerUrl().equals("null") && !issue.getBannerUrl().isEmpty()) {
			sources.add(issue.getBannerUrl());
		}

		for (String sourceUrl : sources) {
			DownloadUtils.downloadFile(
					issuePath,
					getFileName(sourceUrl),
					sourceUrl);
		}
	}

	private void writeIssueProperties(Issue issue) {
		String propertiesData = issue.getDataPackage().getProperties();
		// The raw properties text is parsed by AppUtils.parseProperties and written back in its
		// toString form.
		if (propertiesData != null) {
			propertiesData = AppUtils.parseProperties(propertiesData)
					.toString();
			fileHelper.writeFile(issuePath, "properties.js", propertiesData);
		}
	}

	/**
	 * Registers the issue as downloading and resets its progress. finishIssue later checks that
	 * downloading list before it marks the issue as downloaded. Partial issues skip this step and
	 * set their total from the item count instead.
	 */
	private void saveIssueMeta(Issue issue) {
		String issueId = issue.getId();
		ReaderApplication.getInstance().addDownloadingIssue(
				issueId);
		ReaderApplication.getInstance().resetIssueProgress(
				issueId);
		ReaderApplication.getInstance().markIssueDownloading(
				issueId);
		int totalSize = AppUtils.countDownloadItems(issue);
		ReaderApplication.getInstance().setTotalItems(
				issue.getId(),
				totalSize);
	}

	private String prepareIssuePath(Issue issue) {
		String issuesPath = ReaderApplication.getInstance().getIssuesPath();
		Log.d("exeDownloadIssue", "issuePath======>" + issuesPath);
		// Each call replaces both the helper and the cached issuePath, so the folder of the issue
		// being unpacked replaces the folder of any earlier one.
		fileHelper = new FileHelper();
		this.issuePath = fileHelper.getFolder(issuesPath, issue.getId());

		return fileHelper.getFolder(issuePath, AppConstants.ISSUE_CONTENT_FOLDER);
	}

	/**
	 * Same download-and-unpack sequence as unzipIssue, but for a design pack placed in the files
	 * folder. No issue content is downloaded afterward, and the messages carry an empty issue id.
	 */
	public void unzipDownloadedIssue(DesignPack issue) {
		String destPath = ReaderApplication.getInstance().getFilesPath() + "/" + AppConstants.DESIGN_FOLDER;
		File folder = new File(destPath);
		// mkdir creates only the last folder level.
		if (!folder.exists()) {
			folder.mkdir();
		}

		if (destPath == null) {
			return;
		}

		try {
			int res = DownloadUtils.downloadFile(destPath, getFileName(issue.getUrl()), issue.getUrl());
			File file = new File(destPath);

			if (res == DownloadUtils.RESULT_OK) {
				ZipExtractor unzip = new ZipExtractor();
				try {
					boolean isUnziped = unzip.unzip(destPath + "/" + getFileName(issue.getUrl()), destPath);
					Log.d("StoreIssueDetailAction", "unzip done");
					if (isUnziped) {
						String filePath = destPath + "/" + getFileName(issue.getUrl());

						new File(filePath).delete();

						notifyIssueStatus("", isUnziped);
					} else {
						if (file.isDirectory()) {
							String[] children = file.list();
							for (int i = 0; i < children.length; i++) {
								new File(file, children[i]).delete();
							}
						}
						notifyIssueResult("","" , false);
					}
				} catch (Exception e) {
					Log.d("StoreIssueDetailAction", "unzip fail");
					if (file.isDirectory()) {
						String[] children = file.list();
						for (int i = 0; i < children.length; i++) {
							new File(file, children[i]).delete();
						}
					}
					notifyIssueResult("","" , false);
					e.printStackTrace();
				}
			} else {
				if (Analytics.downloadListener != null) {
					notifyIssueResult("","" , false);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void downloadIssueAsync(final Issue issue) {
		// unzipIssue runs on the executor from Analytics, so the calling thread does not wait for
		// the download.
		Analytics.getExecutor().submit(new Runnable() {

			@Override
			public void run() {
				unzipIssue(issue);
			}
		});
	}

	/**
	 * The arguments select the mode: a non-null issue downloads it fully, or only its free part
	 * when it is partial. A null issue with a story downloads that story alone, and a null issue
	 * and story with an issueId downloads the given missing files.
	 */
	public void downloadIssue(final Issue issue, final Story story, final ArrayList<DownloadItem> missingFiles,
			final String issueId) {

		final boolean isStoryDownload = story != null;
		// True whenever issueId is given, even alongside an issue.
		final boolean isMissingDownload = issueId != null;
		
		try {
			ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
			boolean isPartialIssue = false;
			// If the lookup throws, the issue is treated as a full issue.
			try {
				isPartialIssue = ReaderApplication.getInstance()
						.getPartialIssues().contains(issue.getId());
			} catch (Exception e) {
			}
			ArrayList<String> articleIds = new ArrayList<String>();

			ArrayList<Story> stories;
			String groupName;
			if (issue != null) {
				groupName = issue.getId();
				String pdfPath = getPdfPath(issue.getId());
				if (issue.getArticles() != null) {
					// PDF items are built only when text mode is unsupported or the reading mode
					// is not TEXT_MODE. For a partial issue only free articles are kept, and their
					// ids, taken from getId, select the stories further down.
					if (!ReaderApplication.getInstance()
							.isTextModeSupported()
							|| AppConfig.readingMode != ReadingMode.TEXT_MODE) {
						for (PdfPage article : issue.getArticles()) {
							DownloadItem pdfItem = new DownloadItem();
							pdfItem.setPdf(true);
							pdfItem.setIssueId(issue.getId());
							pdfItem.setPath(pdfPath);
							pdfItem.setPdfPage(article);
							if (isPartialIssue) {
								if (article.isFree()) {
									items.add(pdfItem);
									articleIds.add(String.valueOf(article.getId()));
								}
							} else {
								items.add(pdfItem);
							}

						}
						// fall back to the first ten articles
						if (items.size() == 0) {
							// The ids recorded here come from getIndex rather than getId. For
							// example, a partial issue with 25 pages and none free gets items for
							// pages 0 to 9.
							for (int j = 0; j < 10 && j < issue.getArticles().size(); j++) {
								PdfPage article = issue.getArticles().get(j);
								DownloadItem pdfItem = new DownloadItem();
								pdfItem.setPdf(true);
								pdfItem.setIssueId(issue.getId());
								pdfItem.setPath(pdfPath);
								pdfItem.setPdfPage(article);
								items.add(pdfItem);
								articleIds.add(String.valueOf(article.getIndex()));
							}
						}
					}
				}
				stories = toStoryList(issue);
			} else if (isStoryDownload) {
				// The single story's id names its queue and its progress entry, and
				// Analytics.currentStoryId is set before startTracking.
				groupName = story.getId();

				stories = new ArrayList<Story>();
				stories.add(story);
				
				Analytics.currentStoryId = groupName;
				Analytics.startTracking();
				Log.i("download Current story", story.getId());
			} else if (isMissingDownload) {
				groupName = issueId;
				
				// The given missing items are queued as they are. The story list stays empty, so
				// only these items are submitted.
				for (DownloadItem missItem : missingFiles) {
					items.add(missItem);
				}
				Analytics.missingIssueId = issueId;
				Analytics.startTracking();
				Log.i("download Missing Files", issueId);
				stories = new ArrayList<Story>();
			} else {
				// With no issue, story or issueId the story list is null, so nothing is submitted,
				// though a queue under "" is still looked up or created.
				groupName = "";
				stories = null;
			}

			// One queue per group name, created on first use with Analytics.coreCount as both
			// sizes and a keep-alive of 1 in Analytics.timeUnit. Later downloads of the same group
			// reuse it.
			ExecutorQueue queue = Analytics.getQueue(groupName);
			if (queue == null) {
				int coreNum = Analytics.coreCount;
				Log.d("IssueDownloader","NUMBER OF CORE : " +coreNum);
				queue = new ExecutorQueue(coreNum, coreNum, 1l,
						Analytics.timeUnit, new LinkedBlockingQueue<Runnable>());
				Analytics.putQueue(groupName, queue);
			}

			// Resume point: items before this index are not submitted. finishDownloads saved it as
			// the completed count less 3 when that is above 0, so 40 completed items resume at
			// index 37, and 3 completed resume at 3.
			int initialIndex = settings.getProgress(groupName);
			Log.i("IssueDownloader","Story Array :" + String.valueOf(stories == null ? 0 : stories.size()));
			if (stories != null) {
				for (Story currentStory : stories) {
					if (currentStory.getId() != null) {
						// partial issues only get the stories of the selected articles
						if (isPartialIssue) {
							for (String id : articleIds) {
								// A comma-separated list is split and must contain the id exactly,
								// so "4,19" does not match "9". A single id must equal it exactly.
								// The break adds a story only once, even when it matches several
								// articles.
								if (currentStory.getArticleIds().contains(",")) {
									String[] sIds = currentStory.getArticleIds().split(",");
									List<String> sIdsList = new ArrayList<String>(
											Arrays.asList(sIds));
									if (sIdsList.contains(id)) {
										addDownloadItems(currentStory, items, initialIndex);
										break;
									}
								} else {
									if (currentStory.getArticleIds().equals(id)) {
										addDownloadItems(currentStory, items, initialIndex);
										break;
									}
								}
							}
							// This skips the unconditional add below, so a partial issue keeps
							// only the matched stories.
							continue;
						}
						addDownloadItems(currentStory, items, initialIndex);
					} else {
						Log.i("IssueDownloader", "missing");
					}
				}
				if (isPartialIssue) {
					ReaderApplication.getInstance().setTotalItems(
							issue.getId(), items.size());
				} else if (issue != null) {
					saveIssueMeta(issue);
				}
				// The readers look their stories' items up in this map.
				if (issue != null) {
					ReaderApplication.getInstance().getDownloads().put(issue.getId(), items);
				}
				// Counts only the submitted items. When the saved index is at or past the end of
				// the list nothing is submitted, and finishIssue does not run.
				final AtomicInteger remaining = new AtomicInteger(items.size() - initialIndex);
				for (int i = initialIndex; i < items.size(); i++) {
					final DownloadItem storyItem = items.get(i);
					if (storyItem != null) {
						queue.submit(new Runnable() {

							@Override
							public void run() {
								// The retry count starts at 1. The task that brings remaining to 0
								// calls finishIssue, and only for issue downloads.
								runDownload(storyItem, 1, !isStoryDownload, isMissingDownload);
								if (remaining.decrementAndGet() == 0 && issue != null) {
									finishIssue(issue.getId());
								}
							}
						});
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Every item has run: the issue (or its preview) is downloaded, unless its download was reset meanwhile. */
	private void finishIssue(String issueId) {
		if (ReaderApplication.getInstance().getDownloadingIssues().contains(issueId)) {
			// Progress goes back to 0, so the next download of this issue starts from the first
			// item.
			settings.saveProgress(0, issueId);
			if (ReaderApplication.getInstance().getPartialIssues().contains(issueId)) {
				ReaderApplication.getInstance().setPreviewLoaded(issueId);
			} else {
				ReaderApplication.getInstance().setIssueDownloaded(issueId);
			}
			notifyIssueChanged(issueId);
		}
	}

	protected void notifyIssueChanged(String issueId) {
		Bundle notification = new Bundle();
		notification.putString("issueId", issueId);
		listener.dispatchMessage(-1, -1, -1, notification);
	}

	/**
	 * Uses the same -1 code as notifyIssueChanged; receivers can tell the two apart by the
	 * "progress" key.
	 */
	protected void notifyIssueProgress(String issueId, int progress) {
		Bundle notification = new Bundle();
		notification.putString("issueId", issueId);
		notification.putInt("progress", progress);
		listener.dispatchMessage(-1, -1, -1, notification);
	}

	protected void notifyIssueError(String issueId, String message) {
		Bundle info = new Bundle();
		info.putString("issueId", issueId);
		// The message text goes under the "filio" key, and runDownload passes null here.
		info.putString("filio", message);
		listener.dispatchMessage(-2, -1, -1, info);
	}

	protected void notifyStoryComplete(String issueId, String storyId) {
		Bundle info = new Bundle();
		info.putString("issueId", issueId);
		info.putString("storyId", storyId);
		listener.dispatchMessage(-6, -1, -1, info);
	}

	/**
	 * The issue is cached under "issue" plus its id; on a miss it is loaded through
	 * EventController and cached. The method sets the totals, the current issue and the opened
	 * list, and sends any saved progress above 0 before handing the issue to the listener with
	 * event 29. Any exception is only printed.
	 */
	public void loadIssue(String issueId, IssueListAdapter adapter) {
		
		try {
			Issue loadedIssue = (Issue)ReaderApplication.getInstance().getCachedObject("issue" + issueId);
			if (loadedIssue == null) {
				loadedIssue = EventController.getInstance().loadIssue(issueId);
				ReaderApplication.getInstance().cacheObject("issue" + loadedIssue.getId(), loadedIssue);
			}
			int totalSize = AppUtils.countDownloadItems(loadedIssue);
			ReaderApplication.getInstance().setTotalItems(
					loadedIssue.getId(),
					totalSize);
			ReaderApplication.getInstance().setCurrentIssue(loadedIssue);
			ReaderApplication.getInstance().setCurrentIssueId(issueId);

			ReaderApplication.getInstance().addOpenedIssue(issueId);

			adapter.setDownloadingIssue(issueId);
			int currentProgress = settings.getProgress(issueId);
			if (currentProgress > 0) {
				notifyIssueProgress(issueId, currentProgress);
			}

			listener.handleEvent(29, null, loadedIssue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This is called from several places: exhausted retries, a failed item and notifyIssueResult's
	 * fallback. It does nothing while downloading should continue with the network up, or once
	 * downloadActive is set. Otherwise it saves each downloading issue's progress, calls
	 * Analytics.onDownloadsStopped and sends -100 with no bundle.
	 */
	public void finishDownloads(String issueId) {
		if ((ReaderApplication.keepDownloading && AppUtils.isNetworkAvailable() == true)
				|| IssueDownloader.downloadActive != 0) {

		} else {
			IssueDownloader.downloadActive = 1;
			List<String> downloadingIssues = ReaderApplication.getInstance()
					.getDownloadingIssues();
			for (String downloadingIssueId : downloadingIssues) {
				int completedItems = ReaderApplication.getInstance()
						.getCompletedItems(downloadingIssueId);
				// Three items are taken off so that a resumed download fetches the last few items
				// again; counts of 3 or less are saved unchanged.
				if ((completedItems - 3) > 0) {
					completedItems -= 3;
				}
				settings.saveProgress(completedItems, downloadingIssueId);
			}
			Analytics.onDownloadsStopped();
			listener.dispatchMessage(-100, -1, -1, null);
		}
	}

	/** Removes a downloaded issue's files and its downloaded marks. */
	public static void deleteIssue(String issueId) {
		// Files go first, then the downloaded and preview records. The downloaded list is then
		// reloaded, and the cached issue is dropped so the next loadIssue reads it again.
		deleteFiles(new File(PdfPage.getIssueFolder(issueId)));
		ReaderApplication.database.deleteDownloadedIssue(issueId);
		ReaderApplication.database.deleteDownloadedPreview(issueId);
		ReaderApplication.getInstance().loadDownloadedIssues();
		ReaderApplication.getInstance().removeCachedObject("issue" + issueId);
	}

	/**
	 * Works depth-first, removing the children before the folder, because File.delete removes only
	 * empty directories. listFiles returns null for a plain file, and then the file is deleted
	 * directly.
	 */
	private static void deleteFiles(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFiles(child);
			}
		}
		file.delete();
	}
}
