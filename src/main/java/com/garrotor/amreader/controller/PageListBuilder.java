/*
 * Builds the ordered list of Document pages the reader shows for an issue: a cover, story pages
 * from each visible section without a link of its own, ad pages around stories, and an optional
 * end page. buildEntries runs these steps in order, sorting by order before ads go in, because ad
 * insertion works on list positions rather than order values. buildSingleEntry instead produces a
 * single page for one story. The same list is reused between builds.
 */
package com.garrotor.amreader.controller;

import android.util.Log;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.database.DatabaseManager;
import com.garrotor.amreader.model.Ad;
import com.garrotor.amreader.model.Document;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.Section;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.view.NewReaderView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class PageListBuilder {
	/**
	 * Handed out by getEntries without copying, so callers see every later rebuild of it.
	 */
	private ArrayList<Document> entries;
	public boolean includeSections = true;
	
	public PageListBuilder() {
		entries = new ArrayList<Document>();
	}
	
	/**
	 * Scans the sections in order and returns the stories of the first one whose id equals
	 * sectionId, or null if none does.
	 */
	private ArrayList<Story> findSectionStories(Issue issue, String sectionId) {
		for (int i = 0; i < issue.getSections().size(); i++) {
			if(issue.getSections().get(i).getId().equals(sectionId))
				return issue.getSections().get(i).getStories();
		}		
		return null;
	}
		
	/**
	 * The cover gets order 0 and each story gets position×10, so the cover sorts first. For
	 * example, positions "1" and "2" give orders 10 and 20. Story positions must parse as
	 * integers. layoutMode is the font size index the pages are shown in.
	 */
	private void addSectionEntries( Issue issue,boolean isLandscape,int layoutMode){
		
		if (issue != null) {
			Document entry = new Document();
			entry.setCover(true);
			
			// Landscape prefers the landscape cover and portrait the portrait cover; each falls
			// back to the generic cover, and the image path stays unset when both are null.
			if(isLandscape) {
				if(issue.getLandscapeCover()!=null){
					entry.setImagePath(issue.getLandscapeCover());
				}
				else{
					if(issue.getCover()!=null){
					entry.setImagePath(issue.getCover());
					}
				}
			}
			else {
				if(issue.getPortraitCover()!=null) {
					entry.setImagePath(issue.getPortraitCover());  
				}
				else {
					if(issue.getCover()!=null){
					entry.setImagePath(issue.getCover());  
					}
				}
			}
			entry.setLandscape(isLandscape);
			entry.setOrder(0);
			entry.setLayoutMode(layoutMode);
			entry.setIssueId(issue.getId());
			entry.setPath(issue.getPath());
		
			entries.add(entry);
			
			for (Section section : issue.getSections()) {
				// sections with a link of their own get no story pages
				if(!section.isHidden() && (section.getLink()==null || section.getLink().equals(""))){
					Log.d("Section to load", "is "+section.getId());
				
					ArrayList<Story> storyList = section.getStories();
								
					for (Story story : storyList) {
						entry = new Document();
						entry.setStory(true);
						entry.setLandscape(isLandscape);
						entry.setSectionId(section.getId());
						entry.setIssueId(issue.getId());
						entry.setStoryId(story.getId());
						entry.setPage(0);
						entry.setPageCount(1);
						entry.setLayoutMode(layoutMode);
						entry.setDisplayMode(NewReaderView.displayMode);
						// The story's zero-based index within its section, stored as a string.
						entry.setStoryIndex("" + storyList.indexOf(story));
						entry.setOrder (Integer.parseInt(story.getPosition())*10);
						entry.setImagePath(story.getImagePath());
						entry.setPath(story.getPath());
						entries.add(entry);
					}
				}
			}
		}
	}
	
	/**
	 * Ascending by order; Collections.sort is stable, so pages with equal orders keep the order
	 * they were added in.
	 */
	private void sortEntries() {
		Collections.sort(this.entries, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return ((Document) o1).getOrder() - ((Document) o2).getOrder();				
			}			
		});
	}
	
	public ArrayList<Document> getEntries() {
		return entries;
	}

	/**
	 * Inserts ads around story pages, keyed "<storyId>_before" and "<storyId>_after". The loop
	 * walks a copy because entries grows during it. position tracks the current page's index in
	 * the growing list. Example: pages A and B, with one ad before A. The result is [ad, A, B],
	 * and position is 2 when B is handled.
	 */
	public void addPageReferences(Issue issue) {
		DatabaseManager manager = DatabaseManager.getInstance(null);
		HashMap<Object, ArrayList<Ad>> ads = manager.getAdvertisesByIssueId(
				issue.getId(), false);
		ArrayList<Document> temp = (ArrayList<Document>) this.entries.clone();
		int position = 0;
		Iterator it = temp.iterator();
		while (it.hasNext()) {
			Document document = (Document) it.next();

			ArrayList<Ad> frontReference = ads.get(document.getStoryId() + "_before");
			if (frontReference != null) {
				Iterator iterator = frontReference.iterator();
				while (iterator.hasNext()) {
					Ad ad = (Ad) iterator.next();
					Document entry = new Document();
					entry.setAd(true);
					entry.setLandscape(false);
					entry.setIssueId(issue.getId());
					entry.setPath(issue.getPath());
					entry.setAdvertise(ad);
					// Ad orders are list indexes at insertion time, not on the position×10 scale
					// of stories, and the list is not sorted again.
					entry.setOrder(position);
					this.entries.add(position, entry);
					position++;
				}
			}
			// step over the page itself
			position++;
			ArrayList<Ad> backReference = ads.get(document.getStoryId() + "_after");
			if (backReference != null) {
				Iterator iterator = backReference.iterator();
				while (iterator.hasNext()) {
					Ad ad = (Ad) iterator.next();
					Document entry = new Document();
					entry.setAd(true);
					entry.setLandscape(false);
					entry.setIssueId(issue.getId());
					entry.setPath(issue.getPath());
					entry.setAdvertise(ad);
					entry.setOrder(position);
					this.entries.add(position, entry);
					position++;
				}
			}
		}
	}

	/**
	 * Requires a non-null issue, since addPageReferences and the end page read its id.
	 */
	public void buildEntries(Issue issue, boolean isLandscape,Story currentStory, int layoutMode) {
		entries.clear();
		addSectionEntries(issue, isLandscape, layoutMode);
		this.sortEntries();
		addPageReferences(issue);
		Document entry = new Document();
		entry.setEndPage(true);
		// The end page copies orientation and section index from the last entry after ads are
		// inserted, and its order equals the list size, one past the last index.
		entry.setLandscape((entries.get(entries.size()-1).isLandscape()));
		entry.setOrder(entries.size());
		entry.setSectionIndex(entries.get(entries.size()-1).getSectionIndex());
		entry.setIssueId(issue.getId());
		entry.setPath(issue.getPath());
		
		// The end page is built in every case but added only when the config string is "true",
		// ignoring surrounding whitespace.
		if(AppConfig.END_PAGE_ENABLED.trim().equals("true")){
			entries.add(entry);
		}		
	}
	
	public void buildSingleEntry(Issue issue, boolean isLandscape,Story currentStory, int layoutMode) {
		// Any previous list is cleared, so afterwards it holds exactly one page.
		if(entries != null && entries.size() > 0)
			entries.clear();
		
		// index stays 0 when the section or story is not found; if the story id occurs more than
		// once, the last matching position wins.
		int index = 0;
		ArrayList<Story> stories=  findSectionStories(issue, currentStory.getSectionId());
		if(stories != null) {
			for(int i = 0; i < stories.size(); i++) {
				if(stories.get(i).getId().equals(currentStory.getId()))
					index = i;
			}
		}
			
		Document entry = new Document();
		entry.setIssueId(issue.getId());
		entry.setStoryId(currentStory.getId());
		entry.setPreloaded(false);
		entry.setLayoutMode(layoutMode);
		entry.setLandscape(isLandscape);
		// Unlike pages from the full build, this one also records orientation as a string and
		// preloaded as false, and no order is set.
		entry.setOrientation(isLandscape ? "landscape" : "portrait");
		entry.setStory(true);
		entry.setStoryIndex(index + "");
		entry.setDisplayMode(NewReaderView.displayMode);
		entry.setSectionId(currentStory.getSectionId());
		entry.setImagePath(currentStory.getImagePath());
		entry.setPath(currentStory.getPath());
		entries.add(entry);
	}
}
