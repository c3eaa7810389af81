/*
 * Checks how PageListBuilder orders the reader pages of an issue. A cover entry comes first, then
 * stories sorted by their order value across sections, with each ad saved in DatabaseManager
 * placed before or after the story it names. The helpers build Section and Story objects for issue
 * 900 and save ads through DatabaseManager.getInstance(null).
 */
package com.garrotor.amreader.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrotor.amreader.database.DatabaseManager;
import com.garrotor.amreader.model.Ad;
import com.garrotor.amreader.model.Document;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.Section;
import com.garrotor.amreader.model.Story;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageListBuilderTest {

    static Section section(String id, Story... stories) {
        Section section = new Section();
        section.setId(id);
        section.setStories(new ArrayList<Story>(Arrays.asList(stories)));
        return section;
    }

    static Story story(String id, String order) {
        Story story = new Story();
        story.setId(id);
        // Every story belongs to issue 900, so the ads saveAd stores for that issue can match
        // them.
        story.setIssueId("900");
        story.setOrder(order);
        return story;
    }

    static void saveAd(String id, String storyId, String position) {
        Ad ad = new Ad();
        ad.setId(id);
        ad.setIssueId("900");
        ad.setStoryId(storyId);
        ad.setPosition(position);
        // Saves with false as the second argument; the second test saves the same ad with both
        // true and false.
        DatabaseManager.getInstance(null).saveAdvertise(ad, false);
    }

    @Test
    public void coverThenStoriesByOrderWithAdsBeforeAndAfterTheirStory() {
        Issue issue = new Issue();
        issue.setId("900");
        issue.setSections(new ArrayList<Section>(Arrays.asList(
                section("1", story("a", "2"), story("b", "1")), section("2", story("c", "3")))));
        saveAd("ad1", "a", "before");
        saveAd("ad2", "c", "after");

        PageListBuilder builder = new PageListBuilder();
        // Built with false, null and 2; the 2 comes back as the layout mode of the story pages, as
        // the assert on page 3 checks.
        builder.buildEntries(issue, false, null, 2);
        List<Document> pages = builder.getEntries();

        assertEquals(6, pages.size());
        assertTrue(pages.get(0).isMenuMode());
        assertEquals("b", pages.get(1).getStoryId());
        assertEquals("ad1", pages.get(2).getAdvertise().getId());
        assertEquals("a", pages.get(3).getStoryId());
        assertEquals("c", pages.get(4).getStoryId());
        assertEquals("ad2", pages.get(5).getAdvertise().getId());
        assertEquals(2, pages.get(3).getLayoutMode());
        // Story a keeps the id of the section it came from, even though it now sits after b.
        assertEquals("1", pages.get(3).getSectionId());
    }

    /** A section's ad is saved for both orientations, as the issue's parser saves it; the portrait pages show it once. */
    @Test
    public void anAdSavedForBothOrientationsShowsOnceOnThePortraitPages() {
        Issue issue = new Issue();
        issue.setId("901");
        issue.setSections(new ArrayList<Section>(Arrays.asList(section("1", story("d", "1")))));
        Ad ad = new Ad();
        ad.setId("ad3");
        ad.setIssueId("901");
        ad.setStoryId("d");
        ad.setPosition("after");
        // The same ad is saved under both flag values, yet the portrait list must hold ad3 only
        // once: cover, d, ad3.
        DatabaseManager.getInstance(null).saveAdvertise(ad, true);
        DatabaseManager.getInstance(null).saveAdvertise(ad, false);

        PageListBuilder builder = new PageListBuilder();
        builder.buildEntries(issue, false, null, 2);
        List<Document> pages = builder.getEntries();

        assertEquals(3, pages.size());
        assertEquals("d", pages.get(1).getStoryId());
        assertEquals("ad3", pages.get(2).getAdvertise().getId());
    }
}
