/*
 * Lookups and list shaping over an issue's sections and stories: finding a section or story by id,
 * dropping hidden and brief sections, sorting sections by their first story's order, and
 * flattening all stories into one decoded list. groupBySection chains the filter and then the
 * sort.
 */
package com.garrotor.amreader.util;

import android.util.Log;

import com.garrotor.amreader.model.Document;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.Section;
import com.garrotor.amreader.model.Story;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Data Util, get data from model
 */
public class DataUtil {

	/**
	 * Returns the first section whose TOC id equals tocID, or null when none does.
	 */
	public static Section findSectionById(Issue issue, String tocID) {
		Section curSection = null;
		for (Section section : issue.getSections()) {
			if (section.getTocId().equals(tocID)) {
				curSection = section;
				break;
			}
		}
		return curSection;
	}

	/**
	 * Returns null when the selection has no story or no section matches its TOC id.
	 */
	public static Story getStoryByIssue(Issue issue, Document selection) {
		Section section = null;

		Story curStory = null;
		for (int i = 0; i < issue.getSections().size(); i++) {
			Log.d("DataUtil", "getStoryByIssue, lopping section=" + issue.getSections().get(i).getTocId() + "\n curTocID=" + selection.getTocId());
			if (selection.hasStory() && issue.getSections().get(i).getTocId().equals(selection.getTocId())) {
				section = issue.getSections().get(i);
				break;
			}
		}

		if (section != null) {
			for (int i = 0; i < section.getStories().size(); i++) {
				// The loop does not stop on a match, so if two stories share the id the later one
				// wins.
				curStory = (selection.hasStory() && section.getStories().get(i).getStoryId().equals(selection.getStoryId())) ? section.getStories().get(i) : curStory;
			}
		}

		return curStory;
	}

	/**
	 * Keeps sections that are not hidden and whose type is not "brief"; a null type counts as
	 * visible. Returns a new list and leaves the input unchanged.
	 */
	public static ArrayList<Section> filterVisibleSections(ArrayList<Section> sections) {
		ArrayList<Section> filtersList = new ArrayList<Section>();
		for (Section section : sections) {
			if (!section.isHidden()) {
				if (section.getType() != null) {
					if (!section.getType().equals("brief")) {
						filtersList.add(section);
					}
				}
				else {
					filtersList.add(section);
				}
			}

		}
		return filtersList;
	}

	public static ArrayList<Story> collectStories(List<Section> list) {
		ArrayList<Story> stories = new ArrayList<Story>();
		if (stories.size() > 0) {
			stories.clear();
		}

		// Stories are appended in section order, each section's in its own order, before decoding;
		// a section with a null story list makes addAll throw.
		for (Section section : list) {
			stories.addAll(section.getStories());
		}

		return Story.decodeStories(stories);
	}

	public static ArrayList<Story> extractStories(List<Section> list) {
		return collectStories(list);
	}

	public static ArrayList<Story> flattenStories(List<Section> list) {
		return collectStories(list);
	}

	/** The visible sections, sorted by order. */
	public static ArrayList<Section> groupBySection(ArrayList<Section> sections) {
		return sortSectionsByOrder(filterVisibleSections(sections));
	}

	public static ArrayList<Section> sortSectionsByOrder(ArrayList<Section> list) {
		// Sorts the list in place and returns the same instance. Sections are ordered by the order
		// value of their first story, parsed as an int. For example, "3" against "5" gives -2, so
		// the first sorts earlier. Sections without stories sort last.
		Collections.sort(list, new Comparator<Section>() {
			private int compareOrder(Section arg0, Section arg1) {
				int order = Boolean.compare(arg0.getStories().isEmpty(), arg1.getStories().isEmpty());
				if (order == 0 && arg0.getStories().size() > 0) {
					// Both order values must parse as ints or a NumberFormatException escapes the
					// sort.
					order = Integer.parseInt(arg0.getStories().get(0).getOrder()) - Integer.parseInt(arg1.getStories().get(0).getOrder());
				}
				return order;
			}

			@Override
			public int compare(Section arg0, Section arg1) {
				return compareOrder(arg0, arg1);
			}
		});

		return list;
	}
}
