/*
 * Turns server JSON and RSS XML into the app's model objects, and stores most of them in the
 * application database along the way. Callers first hand a response to setSource, which keeps the
 * raw text and, for JSON, parses it into the shared issue field. Nearly every parse method and
 * getter then reads that field, so a new source replaces what they all see. parseIssue walks
 * issue, section, story, image, ad and PDF page data. parseSections also builds a second copy of
 * each section's JSON in the working fields, which are reset per section and per story, with media
 * URLs cut down to file names. parseRss, parseLogin and findGroup take their input as arguments
 * instead.
 */
package com.garrotor.amreader.network;

import android.annotation.SuppressLint;
import android.util.Log;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.AppConstants;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.model.Ad;
import com.garrotor.amreader.model.AccountInfo;
import com.garrotor.amreader.model.ApiResponse;
import com.garrotor.amreader.model.ApiResult;
import com.garrotor.amreader.model.Article;
import com.garrotor.amreader.model.PdfPage;
import com.garrotor.amreader.model.Author;
import com.garrotor.amreader.model.Banner;
import com.garrotor.amreader.model.DesignPack;
import com.garrotor.amreader.model.StoryImage;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.IssueGroup;
import com.garrotor.amreader.model.IssueList;
import com.garrotor.amreader.model.RelatedApp;
import com.garrotor.amreader.model.Section;
import com.garrotor.amreader.model.Setting;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.model.Token;
import com.garrotor.amreader.model.UserInfo;
import com.garrotor.amreader.model.Video;
import com.garrotor.amreader.util.AppUtils;
import com.garrotor.amreader.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DataParser {
    /**
     * Wraps sectionData as {"section": sectionData}. resetSection replaces it at the start of each
     * section in parseSections, and the Section model receives it.
     */
    private JSONObject sectionWrapper;
    /**
     * The current story's JSON. parseSections and parseStories set it to the very object from the
     * parsed tree, so the edits made in parseSections (body removed, image and related_objects
     * replaced) change that tree too.
     */
    private JSONObject story;
    /**
     * Root object that setSource parses from a JSON response. Despite the name, it holds whatever
     * response was set last: issue data, issue lists, account replies, banners, settings and so
     * on. The parse methods and getters read it, so setSource(data, true) must run first.
     */
    private JSONObject issue;
    /**
     * Collects the rewritten related image, gallery and video arrays of the current story, and
     * resetStory clears it for each story. In parseSections a local variable with the same name
     * shadows it, so writes reach it only through this.relatedObjects.
     */
    private JSONObject relatedObjects;
    private JSONObject relatedImage;
    private JSONArray relatedImages;
    /**
     * Per-section JSON rebuilt from the source section, with local file names in place of image
     * URLs. It is stored under sectionWrapper.
     */
    private JSONObject sectionData;
    /**
     * Story JSON objects of the current section, in source order, which become sectionData's
     * stories array. parseStories resets it without adding to it.
     */
    private JSONArray stories;
    private JSONObject imageJson;
    /**
     * The rewritten image objects of the current story. They replace the image array in the story
     * JSON.
     */
    private JSONArray imageArray;
    private JSONObject relatedVideo;
    private JSONArray videoArray;

    /**
     * Text last given to setSource. It is kept even when it is not JSON or fails to parse, and
     * parseIssue stores it in the database for the issue.
     */
    private String rawJson;

    /**
     * Linear scan that returns the first group whose issue id equals issueId, or null when none
     * matches. parseStories uses it to put every story of one issue into the same group.
     */
    public IssueGroup findGroup(String issueId, ArrayList<IssueGroup> list) {
        for (IssueGroup i : list) {
            if (i.getIssueId().equals(issueId)) return i;
        }
        return null;
    }

    /**
     * Reads issue.ads from the root set by setSource and tags each ad with the given issueId. Ads
     * are returned in source order, and saving happens afterwards, group by group. A parse error
     * in any ad, such as a priority that is not an integer, ends the loop: the ads read so far are
     * returned, and none of them are saved, because sortAndSaveAds is skipped. A missing issue
     * object gives an empty list.
     */
    public ArrayList<Ad> parseAds(String issueId) {
        ArrayList<Ad> array = new ArrayList<Ad>();

        // Keeps group keys in first-seen order, since the HashMap below has no order.
        // sortAndSaveAds saves the groups in this order.
        ArrayList<String> orderedKeys = new ArrayList<String>();
        HashMap<Object, ArrayList<Ad>> adsList = new HashMap<Object, ArrayList<Ad>>();

        try {
            JSONObject issueObject = issue.optJSONObject("issue");
            if (issueObject != null) {
                JSONArray adsJson = issueObject.optJSONArray("ads");

                int length = adsJson.length();

                for (int i = 0; i < length; i++) {
                    Object object = adsJson.get(i);
                    if (object == null)
                        continue;
                    JSONObject ad = (JSONObject) object;
                    if (ad == null) continue;
                    Ad advert = new Ad();
                    advert.setId(ad.optString("id"));
                    advert.setIssueId(issueId);
                    advert.setRelativeRemoteId(ad.optString("relative_remote_id"));
                    advert.setRelativeObjectId(ad.optString("relative_object_id"));
                    advert.setPosition(ad.optString("position"));
                    advert.setPriority(Integer.parseInt(ad.optString("priority")));
                    advert.setPageNumber(ad.optString("page_number"));
                    advert.setFileUrl(ad.optString("file_url"));
                    advert.setChecksum(ad.optString("checksum"));
                    advert.setClickthroughUrl(ad.optString("clickthrough_url"));

                    // Ads are grouped by relative remote id and position
                    ArrayList<Ad> adGroup = adsList.get(advert.getRelativeRemoteId() + "_" + advert.getPosition());
                    // Key example: relative_remote_id 7 with position top gives "7_top". A second
                    // ad with the same pair joins that list instead of creating a new key.
                    if (adGroup == null) {
                        adGroup = new ArrayList<Ad>();
                        orderedKeys.add(advert.getRelativeRemoteId() + "_" + advert.getPosition());
                        adsList.put(advert.getRelativeRemoteId() + "_" + advert.getPosition(), adGroup);
                    }
                    adGroup.add(advert);
                    array.add(advert);
                }
                sortAndSaveAds(adsList, orderedKeys);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Sorts each group in place, then saves its ads with the flag false, one group at a time in
     * orderedKeys order. Example: a group with priorities 3, 1, 2 is saved as 1, 2, 3. Every key
     * in orderedKeys must exist in the map; parseAds ensures this by adding each key and its group
     * together.
     */
    public void sortAndSaveAds(HashMap<Object, ArrayList<Ad>> availableAdgroups, ArrayList<String> orderedKeys) {
        for (String key : orderedKeys) {
            ArrayList<Ad> group = availableAdgroups.get(key);
            // Each group is saved in ascending priority order
            Collections.sort(group, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    // The subtraction is negative when lhs has the lower priority, so lower
                    // numbers come first.
                    return ((Ad) lhs).getPriority() - ((Ad) rhs).getPriority();
                }
            });
            for (Ad ad : group) {
                ReaderApplication.database.saveAdvertise(ad, false);
            }
        }
    }

    /**
     * Returns true once data is stored and, when isJson is true, parsed into issue. With isJson
     * false it only stores rawJson and leaves issue as it was. On malformed JSON it returns false,
     * but rawJson already holds the new text while issue still holds the previous object.
     */
    public boolean setSource(String data, boolean isJson) {
        boolean ret = false;
        try {
            rawJson = data;

            if (isJson) {
                issue = new JSONObject(data);
            }
            ret = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Parses a login reply from its argument, not through issue. Success and message are set
     * before data is read, so a reply with a result but no data object still reports them. A
     * missing result or data throws JSONException, which is caught and leaves the token unset. The
     * refresh token is read from the "refesh_token" key.
     */
    public ApiResult parseLogin(String jsonString) {
        ApiResult mApiResult = new ApiResult();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject != null) {
                JSONObject resultJson = jsonObject.getJSONObject("result");
                if (resultJson != null) {
                    mApiResult.setSuccess(resultJson.optBoolean("success", false));
                    mApiResult.setMessage(resultJson.optString("message"));
                    JSONObject dataJson = resultJson.getJSONObject("data");
                    if (dataJson != null) {
                        Token mToken = new Token();
                        mToken.setAccessToken(dataJson.optString("access_token"));
                        mToken.setRefreshToken(dataJson.optString("refesh_token"));
                        mToken.setExpiredIn(dataJson.optString("expired_in"));
                        mApiResult.setToken(mToken);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mApiResult;
    }


    /**
     * Gives parseSections fresh wrapper, stories and section objects, so JSON from one section
     * never carries into the next.
     */
    public void resetSection() {
        sectionWrapper = new JSONObject();
        stories = new JSONArray();
        sectionData = new JSONObject();
    }

    /**
     * Replaces every per-story accumulator. parseSections and parseStories call it before each
     * story and then write into the new objects.
     */
    public void resetStory() {
        story = new JSONObject();
        imageArray = new JSONArray();
        imageJson = new JSONObject();
        relatedObjects = new JSONObject();
        relatedImage = new JSONObject();
        relatedImages = new JSONArray();
        relatedVideo = new JSONObject();
        videoArray = new JSONArray();
    }

    /**
     * Builds an Issue from the issue object in the root. The raw text is saved for the issue id
     * first. Optional parts are then read in their own try blocks: a missing design pack, cover
     * image, section list or page list is logged and leaves that part unset, while the rest is
     * still returned. Only a missing issue object, or an error outside those blocks, returns null.
     * The finally block closes the database if it is open, on both paths.
     */
    public Issue parseIssue() {
        Issue issue = new Issue();

        try {
            // getJSONObject throws when there is no issue key, and the outer catch turns that into
            // a null result.
            JSONObject iss = this.issue.getJSONObject("issue");

            ReaderApplication.database.updateIssueRawData(iss.optString("id"), rawJson);

            issue.setId(iss.optString("id"));
            issue.setDefaultIssue(iss.optString("default_issue"));
            issue.setIssueName(iss.optString("issue_name"));
            issue.setPublishedDate(iss.optString("published_date"));
            issue.setPublished(iss.optBoolean("published"));
            issue.setSpecial(iss.optBoolean("is_special"));
            issue.setDetail(iss.optString("detail"));
            issue.setDefaultIssueId(iss.optString("default_issue"));
            try {
                DesignPack designPack = new DesignPack();
                JSONObject designPackJson = iss.getJSONObject("design_pack");
                designPack.setRawJson(designPackJson.toString());
                designPack.setId(designPackJson.optString("id"));
                designPack.setUrl(designPackJson.optString("url"));
                issue.setDesignPack(designPack);
            } catch (Exception e) {
                Log.e("DataParser", "parseIssue, design_pack : " + e.getMessage());
            }

            // Only zip_url is kept. It goes into a separate DesignPack that is set as the data
            // package.
            JSONObject dataPackage = iss.optJSONObject("data_package");
            if (dataPackage != null) {
                DesignPack pack = new DesignPack();
                pack.setZipUrl(dataPackage.optString("zip_url"));
                issue.setDataPackage(pack);
            }

            try {
                // optJSONObject gives null when cover_image is missing, so the next call throws
                // and the catch leaves all three cover fields unset.
                JSONObject imgJson = iss.optJSONObject("cover_image");
                issue.setCoverLandscape(imgJson.optString("landscape"));
                issue.setCoverPortrait(imgJson.optString("portrait"));
                issue.setCoverThumbnail(imgJson.optString("thumbnail"));
            } catch (Exception e) {
                Log.e("DataParser", "parseIssue, cover_image : " + e.getMessage());
            }

            // The has check plus the null check covers both a missing key and a value that is not
            // an object; in either case the product id stays unset.
            if (iss.has("digital_pricing")) {
                JSONObject pricing = iss.optJSONObject("digital_pricing");
                if (pricing != null) {
                    issue.setProductId(pricing.optString("product_id"));
                }
            }


            ArrayList<Section> sections = null;
            try {
                // parseSections saves each section and story to the database as it goes. A failure
                // part way through leaves the earlier ones saved, while the issue gets no section
                // list.
                JSONArray secs = iss.getJSONArray("sections");
                sections = parseSections(new ArrayList<Section>(), secs, issue.getId());

                issue.setSections(sections);
            } catch (Exception e) {
                Log.e("DataParser", "Failed to parse sections");
                e.printStackTrace();
            }

            try {
                JSONArray pages;
                // Phones read mobile_pdf_pages and other devices read pdf_pages. A missing key
                // throws and leaves the issue without pages.
                if (ReaderApplication.isMobile)
                    pages = iss.getJSONArray("mobile_pdf_pages");
                else
                    pages = iss.getJSONArray("pdf_pages");
                if (pages != null && pages.length() > 0) {
                    ArrayList<PdfPage> pagesList = new ArrayList<PdfPage>();
                    String pdfDirectory = ReaderApplication.getInstance().getStorageDirectory() + "/Issue/" + issue.getId() + "/pdfs/";
                    for (int i = 0; i < pages.length(); i++) {
                        JSONObject page = pages.optJSONObject(i);
                        if (page != null) {
                            PdfPage pdfPage = new PdfPage();
                            String path = page.optString("file");
                            // A page_index that is not an integer throws, and the surrounding
                            // catch then drops the whole page list, not just this page.
                            pdfPage.setPageIndex(Integer.parseInt(page.optString("page_index")));
                            pdfPage.setFolioNumber(page.optString("folio_number"));
                            pdfPage.setChecksum(page.optString("checksum"));
                            pdfPage.setFileUrl(path);
                            // The local name is the URL's last path segment: file a/b/p7.pdf for
                            // issue 42 gives <storage>/Issue/42/pdfs/p7.pdf. A file with no slash
                            // keeps its whole name, because lastIndexOf gives -1 and the substring
                            // starts at 0.
                            pdfPage.setLocalPath(pdfDirectory + path.substring(path.lastIndexOf("/") + 1, path.length()));
                            pdfPage.setIssueId(issue.getId());
                            // Only the string "1" marks a preview page; a missing key gives "" and
                            // so false.
                            pdfPage.setPreview(page.optString("is_preview").equals("1"));
                            pagesList.add(pdfPage);
                        }
                    }
                    issue.setPdfPages(pagesList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.e("DataParser", "parseIssue : " + e.getMessage());
            return null;
        } finally {
            // Runs on success and on the null return alike, so the database is closed after every
            // parseIssue call.
            if (ReaderApplication.database.isDatabaseOpen()) {
                ReaderApplication.database.close();
            }
        }

        return issue;
    }

    /**
     * For each section, reads its stories, ads and children into a Section model, saves each story
     * and then the section to the database, and appends the section to sectionsList, which it
     * returns. Alongside the models it builds a copy of the section JSON with story bodies removed
     * and media URLs cut to file names. Because the story, image and cover objects are edited in
     * place, the passed sections array changes too. A missing stories, author, image or
     * children_count key throws out of the method and stops all later sections.
     */
    private ArrayList<Section> parseSections(ArrayList<Section> sectionsList, JSONArray sections, String issueId) throws JSONException {
        for (int p = 0; p < sections.length(); p++) {
            // Must run before the stories loop, which appends to the fresh stories array.
            resetSection();
            JSONObject section = sections.getJSONObject(p);

            Section s = new Section();
            // Captured before any of the in-place edits below, so the Section's raw JSON keeps the
            // full URLs and story bodies.
            s.setRawJson(section.toString());
            s.setId(section.optString("id"));
            s.setSectionName(section.optString("section_name"));
            s.setDefaultIssueSection(section.optString("default_issue_section"));
            s.setLandscapeView(section.optString("landscape_view"));
            s.setPortraitView(section.optString("portrait_view"));
            s.setTitleColor(section.optString("title_color"));
            s.setDescription(section.optString("description"));
            s.setDefaultLandscape(section.optString("default_landscape"));
            s.setDefaultPortrait(section.optString("default_portrait"));
            s.setType(section.optString("type"));
            s.setParent(section.optString("parent"));
            // order must be an integer string. Anything else throws NumberFormatException, which
            // this method does not catch.
            s.setOrder(Integer.parseInt(section.optString("order")));

            JSONObject coverImage = section.optJSONObject("cover_image");
            if (coverImage != null) {
                s.setCoverPortrait(coverImage.optString("portrait"));
                s.setCoverLandscape(coverImage.optString("landscape"));
            }

            s.setCoverVideo(section.optString("cover_video"));

            JSONArray storiesList = section.getJSONArray("stories");
            ArrayList<Story> storyArray = new ArrayList<Story>();

            for (int q = 0; q < storiesList.length(); q++) {
                // Must come first: the image and related arrays filled below start empty for each
                // story.
                resetStory();
                JSONObject item = storiesList.getJSONObject(q);
                Story storyModel = new Story();

                // story is the same object as item, so the edits further down (body removed, image
                // replaced) are made on the source array itself.
                story = item;
                // Taken before those edits, so the story's raw JSON still has its body and full
                // image URLs.
                storyModel.setRawJson(item.toString());
                storyModel.setId(item.optString("id"));
                storyModel.setIssueId(issueId);
                storyModel.setTitle(item.optString("title"));
                storyModel.setStrapLine(item.optString("strap_line"));
                storyModel.setIntro(item.optString("intro"));
                storyModel.setSubTitle(item.optString("sub_title"));
                storyModel.setBody(item.optString("body"));
                storyModel.setType(item.optString("type"));
                storyModel.setOrder(item.optString("order"));
                storyModel.setPdfPageIndex(item.optString("pdf_page_index"));
                storyModel.setColor(item.optString("color"));
                storyModel.setMainSectionId(item.optString("main_section_id"));
                // Section name and title color come from the parent section, not from the story
                // JSON.
                storyModel.setSectionName(s.getSectionName());
                storyModel.setSectionTitleColor(s.getTitleColor());
                storyModel.setThumbnail(item.optString("thumbnail"));
                storyModel.setFolioNumbers(item.optString("folio_numbers"));
                storyModel.setContentUrl(item.optString("html_url"));

                ArrayList<Author> authors = new ArrayList<Author>();
                // getJSONArray throws when author is missing; an empty array gives an empty author
                // list.
                JSONArray authorsArray = item.getJSONArray("author");
                for (int u = 0; u < authorsArray.length(); u++) {
                    JSONObject authorJson = authorsArray.getJSONObject(u);
                    Author author = new Author();
                    author.setRawJson(authorJson.toString());
                    author.setId(authorJson.optString("id"));
                    author.setName(authorJson.optString("name"));
                    author.setEmail(authorJson.optString("email"));
                    author.setDefault(authorJson.optBoolean("is_default"));
                    authors.add(author);
                }
                storyModel.setAuthors(authors);

                ArrayList<StoryImage> storyImagesArray = new ArrayList<StoryImage>();
                JSONArray storyImages = item.getJSONArray("image");
                for (int o = 0; o < storyImages.length(); o++) {
                    StoryImage image = new StoryImage();
                    JSONObject imageObject = storyImages.getJSONObject(o);
                    // imageJson is the same object as imageObject, so rewriting image_url changes the
                    // array element in place. setRawJson runs first and keeps the full URL.
                    imageJson = imageObject;
                    String imageUrl = imageJson.optString("image_url");

                    image.setRawJson(imageObject.toString());
                    image.setId(imageObject.optString("id"));
                    image.setName(imageObject.optString("name"));
                    image.setCaption(imageObject.optString("caption"));
                    image.setImageUrl(imageUrl);
                    image.setPortrait(imageObject.optBoolean("portrait"));
                    image.setWidth(imageObject.optString("width"));
                    image.setHeight(imageObject.optString("height"));
                    image.setDefault(imageObject.optBoolean("is_default"));
                    storyImagesArray.add(image);

                    // For a non-null URL, the file name from AppUtils.getFileName replaces
                    // image_url in the JSON, while the StoryImage above keeps the full URL.
                    if (imageUrl != null && !imageUrl.equals("")) {
                        imageJson.put("image_url", AppUtils.getFileName(imageUrl));
                    } else if (imageUrl != null) {
                        imageJson.put("image_url", AppUtils.getFileName(imageUrl));
                    }
                    imageArray.put(imageJson);
                }
                storyModel.setImages(storyImagesArray);

                // The story JSON drops its body and takes imageArray, the list of rewritten image
                // objects.
                if (story != null) {
                    story.remove("body");
                    if (imageArray != null)
                        story.put("image", imageArray);
                }

                if (item.has("related_objects")) {
                    // This local variable shadows the relatedObjects field; the field is reached
                    // as this.relatedObjects.
                    JSONObject relatedObjects = item.getJSONObject("related_objects");
                    if (relatedObjects != null && relatedObjects.has("image")) {

                        JSONArray relatedImagesArray = relatedObjects.getJSONArray("image");
                        ArrayList<StoryImage> images = new ArrayList<StoryImage>();
                        for (int i = 0; i < relatedImagesArray.length(); i++) {
                            StoryImage image = new StoryImage();
                            JSONObject img = relatedImagesArray.getJSONObject(i);

                            // relatedImage is the same object as img, so rewriting image_url edits
                            // the related_objects inside item in place.
                            relatedImage = img;
                            image.setRawJson(img.toString());
                            image.setId(img.optString("id"));
                            image.setName(img.optString("name"));
                            image.setCaption(img.optString("caption"));
                            image.setImageUrl(img.optString("image_url"));
                            image.setPortrait(img.optBoolean("portrait"));
                            image.setWidth(img.optString("width"));
                            image.setHeight(img.optString("height"));
                            image.setDefault(img.optBoolean("is_default"));
                            images.add(image);

                            if (image.getImageUrl() != null && !image.getImageUrl().equals("")) {
                                relatedImage.put("image_url", AppUtils.getFileName(image.getImageUrl()));
                            } else if (image.getImageUrl() != null) {
                                relatedImage.put("image_url", AppUtils.getFileName(image.getImageUrl()));
                            }

                            relatedImages.put(relatedImage);
                        }
                        if (relatedImages != null)
                            this.relatedObjects.put("image", relatedImages);
                        storyModel.setRelatedImages(images);
                    }

                    if (relatedObjects != null && relatedObjects.has("gallery")) {
                        // gallery is an array of arrays. Each inner array becomes one array in the
                        // rewritten gallery, and entries that are not arrays are skipped. All
                        // photos go into one flat model list: [[a, b], [c]] gives three
                        // StoryImages and two inner arrays.
                        JSONArray relatedImagesArray = relatedObjects.optJSONArray("gallery");
                        ArrayList<StoryImage> images = new ArrayList<StoryImage>();

                        JSONArray gallery = new JSONArray();

                        for (int i = 0; i < relatedImagesArray.length(); i++) {
                            JSONArray photos = relatedImagesArray.optJSONArray(i);

                            if (photos != null) {
                                int length = photos.length();

                                JSONArray array = new JSONArray();
                                for (int j = 0; j < length; j++) {
                                    StoryImage image = new StoryImage();

                                    JSONObject img = photos.getJSONObject(j);
                                    image.setRawJson(img.toString());
                                    image.setId(img.optString("id"));
                                    image.setName(img.optString("name"));
                                    image.setCaption(img.optString("caption"));
                                    image.setImageUrl(img.optString("image_url"));
                                    image.setPortrait(img.optBoolean("portrait"));
                                    image.setWidth(img.optString("width"));
                                    image.setHeight(img.optString("height"));
                                    image.setDefault(img.optBoolean("is_default"));
                                    images.add(image);

                                    if (image.getImageUrl() != null && !image.getImageUrl().equals("")) {
                                        img.put("image_url", AppUtils.getFileName(image.getImageUrl()));
                                    } else if (image.getImageUrl() != null) {
                                        img.put("image_url", AppUtils.getFileName(image.getImageUrl()));
                                    }
                                    array.put(img);
                                }
                                gallery.put(array);
                            }
                        }

                        if (gallery != null) {
                            this.relatedObjects.put("gallery", gallery);
                        }
                        storyModel.setGalleryImages(images);
                        if (story != null)
                            story.put("related_objects", this.relatedObjects);
                    }

                    if (relatedObjects != null && relatedObjects.has("video")) {

                        JSONArray relatedVideoArray = relatedObjects.getJSONArray("video");

                        ArrayList<Video> videos = new ArrayList<Video>();
                        for (int i = 0; i < relatedVideoArray.length(); i++) {
                            Video video = new Video();
                            JSONObject vid = relatedVideoArray.getJSONObject(i);

                            // relatedVideo is the same object as vid, so the url rewrite also
                            // edits the source JSON. The Video model read the full URL before
                            // that.
                            relatedVideo = vid;
                            video.setId(vid.optString("id"));
                            video.setName(vid.optString("name"));
                            video.setUrl(vid.optString("url"));

                            if (video.getUrl() != null && !video.getUrl().equals("")) {
                                relatedVideo.put("url", AppUtils.getFileName(video.getUrl()));
                            } else if (video.getUrl() != null) {
                                relatedVideo.put("url", AppUtils.getFileName(video.getUrl()));
                            }
                            videoArray.put(relatedVideo);
                            videos.add(video);
                        }
                        if (videoArray != null)
                            this.relatedObjects.put("video", videoArray);
                        storyModel.setVideos(videos);
                    }
                } else {
                    // Without related_objects, the story JSON gets the current relatedImages
                    // array, which resetStory has just emptied.
                    story.put("related_objects", relatedImages);
                }

                // The edited story joins this section's stories JSON, and the model is saved with
                // its section id and name.
                stories.put(story);
                storyArray.add(storyModel);
                ReaderApplication.database.saveStory(storyModel, issueId, s.getId(), s.getSectionName());
            }
            // Any error in the ads block, including a missing ads key or a non-integer priority,
            // is swallowed. Ads saved before the error stay saved, but the section gets no ad
            // list.
            try {
                JSONArray adsArray = section.getJSONArray("ads");
                ArrayList<Ad> ads = new ArrayList<Ad>();
                for (int q = 0; q < adsArray.length(); q++) {
                    JSONObject ad = adsArray.getJSONObject(q);
                    Ad advert = new Ad();
                    advert.setId(ad.optString("id"));
                    advert.setIssueId(issueId);
                    advert.setRelativeRemoteId(ad.optString("relative_remote_id"));
                    advert.setRelativeObjectId(ad.optString("relative_object_id"));
                    advert.setPosition(ad.optString("position"));
                    advert.setPriority(Integer.parseInt(ad.optString("priority")));
                    advert.setFileUrl(ad.optString("file_url"));
                    advert.setChecksum(ad.optString("checksum"));
                    advert.setClickthroughUrl(ad.optString("clickthrough_url"));
                    ads.add(advert);

                    // Each section ad is saved twice, once with the flag true and once with false.
                    // parseAds saves only with false.
                    ReaderApplication.database.saveAdvertise(advert, true);
                    ReaderApplication.database.saveAdvertise(advert, false);
                }
                if (ads != null) {
                    s.setAds(ads);
                }
            } catch (Exception e) {
            }

            // getInt throws on a missing key, and the JSONException leaves parseSections. Children
            // are read only when the count is above zero, so a section with count 0 keeps no child
            // list even if children has entries.
            int childrenCount = section.getInt("children_count");
            if (childrenCount > 0) {
                JSONArray array = section.getJSONArray("children");
                if (array != null) {
                    ArrayList<String> strings = new ArrayList<String>();

                    for (int i = 0; i < array.length(); i++) {
                        // A null fallback lets entries that optString cannot return be skipped.
                        String o = array.optString(i, null);
                        if (o != null)
                            strings.add(o);
                    }
                    s.setChildren(strings);
                }
            }
            // The stored section JSON refers to images by their local file names
            if (stories != null) {
                sectionData.put("stories", stories);
                sectionData.put("description", section.optString("description"));
                sectionData.put("id", section.optString("id"));
                sectionData.put("portrait_view", section.optString("portrait_view"));
                sectionData.put("order", section.optString("order"));
                sectionData.put("landscape_view", section.optString("landscape_view"));
                sectionData.put("section_name", section.optString("section_name"));
                sectionData.put("default_issue_section", section.optString("default_issue_section"));
                sectionData.put("default_landscape", section.optString("default_landscape"));
                sectionData.put("default_portrait", section.optString("default_portrait"));
                sectionData.put("title_color", section.optString("title_color"));
                sectionData.put("landscape_view", section.optString("landscape_view"));
                sectionData.put("parent", section.optString("parent"));
                sectionData.put("children", section.optJSONArray("children"));
                // coverImagesJson is the section's own cover_image object, so the file-name
                // rewrite also changes the source JSON. The Section model read the full URLs
                // earlier.
                JSONObject coverImagesJson = section.optJSONObject("cover_image");
                if (coverImagesJson != null) {
                    String portrait = coverImagesJson.optString("portrait");
                    String landscape = coverImagesJson.optString("landscape");
                    coverImagesJson.put("portrait", AppUtils.getFileName(portrait));
                    coverImagesJson.put("landscape", AppUtils.getFileName(landscape));
                    sectionData.put("cover_image", coverImagesJson);
                }
                sectionWrapper.put("section", sectionData);
                s.setJson(sectionWrapper);
                s.setStories(storyArray);
                sectionsList.add(s);

                // The section is saved only after its stories, ads and children are read. A
                // section that throws earlier is not saved, though its stories already are.
                ReaderApplication.database.saveSection(s, issueId, s.getId(), s.getSectionName());
            }
        }
        return sectionsList;
    }

    /**
     * Takes the src of the first "<img " tag, so <img src="a.jpg">, <img src='a.jpg'> and <img
     * src=a.jpg> all give a.jpg. A quoted src ends at its own closing quote, one without quotes at
     * the first space or the tag's end.
     */
    public void extractImageSource(String body, Article article) {
        if (!body.contains("<img ")) {
            return;
        }
        String bodySubstring = body.substring(body.indexOf("<img "));
        String urlString = bodySubstring.substring(bodySubstring.indexOf("src=") + 4);
        char quote = urlString.charAt(0);
        int idx;

        if (quote == '"' || quote == '\'') {
            urlString = urlString.substring(1);
            idx = urlString.indexOf(quote);
        } else {
            // An unquoted value ends at the first whitespace or '>': splitting a.jpg alt=x> at
            // most once gives "a.jpg", so idx is 5.
            idx = urlString.split("[\\s>]", 2)[0].length();
        }
        urlString = urlString.substring(0, idx);
        article.setImageUrl(urlString);
    }

    /**
     * The parser must sit on an item start tag. Each child element is read with nextText (an
     * enclosure or media:content is passed over up to its own end tag), so the loop ends at the
     * item's end tag. Only id, title and body go into the returned JSON. The article is saved to
     * the database before it is added to the list.
     */
    private JSONObject parseRssItem(XmlPullParser parser, List<Article> stories, int order) throws IOException, JSONException, XmlPullParserException {
        JSONObject json = new JSONObject();
        String body = "";
        // require throws XmlPullParserException unless the current event is an item start tag;
        // parseRss calls this only on such a tag.
        parser.require(XmlPullParser.START_TAG, null, "item");

        Article article = new Article();
        article.setOrder(order);

        // nextText leaves the parser on each child's end tag, so the first END_TAG reached here is
        // the item's own.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals("link")) {
                // link, author and category are read only to move past them; their text is not
                // kept.
                String linkString = parser.nextText();
            } else if (name.equals("guid")) {
                // Spaces in the guid become underscores: a guid of item 12 gives the id item_12.
                article.setId(parser.nextText().replace(" ", "_"));
                json.putOpt("id", article.getId());
            } else if (name.equals("author")) {
                String authorString = parser.nextText();
            } else if (name.equals("category")) {
                String categoryString = parser.nextText();
            } else if (name.equals("title")) {
                article.setTitle(parser.nextText());
                json.putOpt("title", article.getTitle());
            } else if (name.equals("pubDate")) {
                try {
                    // The text must match the RFC 822 style pattern of weekday, day, month, year,
                    // time and zone. It is rewritten as full month name, day and year. Text that
                    // fails to parse is logged, and pubDate stays unset.
                    SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z");
                    Date pubDate = df.parse(parser.nextText());

                    df = new SimpleDateFormat("MMMM dd yyyy");
                    article.setPubDate(df.format(pubDate));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (name.equals("description")) {
                body = parser.nextText();
                json.putOpt("body", body);
            } else if (name.equals("enclosure") || name.equals("media:content")) {
                // The url attribute is read before the skip, while the parser still sits on the
                // start tag.
                article.setImageUrl(parser.getAttributeValue(null, "url"));
                // Skips the element, with any elements inside it, up to its own end tag
                int depth = parser.getDepth();
                while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth) {
                }
            } else if (name.equals("comments")) {
                String comments = parser.nextText();
                Log.i("AAAA", comments);
            } else if (name.equals("dc:creator")) {
                String creator = parser.nextText();
                Log.i("AAAA", creator);
            } else {
                // Any other child is read as text and logged. nextText throws for an element that
                // contains elements, and that exception reaches parseRss's catch.
                String text = parser.nextText();
                Log.i("AAAA", text);
            }
        }

        // Without an enclosure, the first <img> in the description is used
        if (article.getImageUrl() == null) {
            extractImageSource(body, article);
        }
        ReaderApplication.database.saveArticle(article);
        stories.add(article);

        return json;
    }

    @SuppressLint("NewApi")
    public List<Article> parseRss(String data) {
        List<Article> stories = new ArrayList<Article>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // order is passed to the item before the increment, so the article and its JSON share
            // it: the first item gets 0, the next gets 1.
            int order = 0;

            JSONObject rss = new JSONObject();
            JSONArray storiesArray = new JSONArray();
            JSONObject section = new JSONObject();

            parser.setInput(new ByteArrayInputStream(data.getBytes()), "UTF-8");
            try {
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        String name = parser.getName();

                        // Item children are read inside parseRssItem, so tags seen here lie
                        // outside items; their text is consumed and not kept.
                        if (name.equals("title")) {
                            String title = parser.nextText();
                        } else if (name.equals("link")) {
                            String link = parser.nextText();
                        } else if (name.equals("description")) {
                            String descriptions = parser.nextText();
                        } else if (name.equals("language")) {
                            String language = parser.nextText();
                        } else if (name.equals("copyright")) {
                            String copyrights = parser.nextText();
                        } else if (name.equals("pubDate")) {
                            String pubDate = parser.nextText();
                        } else if (name.equals("item")) {
                            JSONObject json = parseRssItem(parser, stories, order);
                            json.putOpt("order", order++);
                            storiesArray.put(json);
                        }
                    }
                }

                section.put("stories", storiesArray);
                rss.put("section", section);

                if (stories.size() > 0) {
                    FileUtil.saveToFile(rss.toString(), ReaderApplication.getInstance().getStorageDirectory(), AppConstants.LATEST_NEWS_FILE);
                }
            } catch (Exception e) {
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return stories;
    }

    /**
     * Reads the issues array and the is_subcriber flag from the root; if either is missing, the
     * method returns null. Issues the app lists as purchased are marked, and each issue is saved
     * to the database. The returned list is in reverse source order because each issue is inserted
     * at the front: [A, B, C] becomes [C, B, A]. An issue that fails to parse, for example one
     * without cover_image, is logged and skipped.
     */
    public IssueList parseIssueList() {
        IssueList mIssueList = new IssueList();

        try {
            JSONArray jsonArray = issue.getJSONArray("issues");
            mIssueList.setSubscriber(issue.getBoolean("is_subcriber"));

            ArrayList<Issue> issues = new ArrayList<Issue>();
            // The application's in-memory issue list is emptied here, and this method does not
            // refill it.
            ReaderApplication.getInstance().getIssues().clear();
            ArrayList<String> purchased = ReaderApplication.getInstance().getPurchasedIssueIds();
            // No purchase list counts as nothing purchased.
            if (purchased == null)
                purchased = new ArrayList<String>();

            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jb = jsonArray.getJSONObject(i);
                    Issue mIssue = new Issue();
                    mIssue.setId(jb.optString("id"));
                    mIssue.setDefaultIssue(jb.optString("default_issue"));
                    if (purchased.contains(mIssue.getId())) {
                        mIssue.setPurchased(true);
                    }

                    mIssue.setIssueName(jb.optString("issue_name"));
                    mIssue.setPublishedDate(jb.optString("published_date"));
                    mIssue.setSpecial(jb.optBoolean("is_special"));
                    mIssue.setPublished(jb.optBoolean("published"));
                    mIssue.setDetail(jb.optString("detail"));
                    mIssue.setChannel(jb.optString("channel"));
                    mIssue.setCoverDate(jb.optString("cover_date"));

                    JSONObject imgJson = jb.optJSONObject("cover_image");

                    mIssue.setCoverPortrait(imgJson.optString("portrait"));
                    mIssue.setCoverLandscape(imgJson.optString("landscape"));
                    mIssue.setCoverThumbnail(imgJson.optString("thumbnail"));

                    JSONObject videoJson = jb.optJSONObject("cover_video");
                    if (videoJson != null)
                        mIssue.setCoverVideoUrl(videoJson.optString("url"));
                    if (jb.has("digital_pricing")) {
                        JSONObject pricing = jb.optJSONObject("digital_pricing");
                        if (pricing != null) {
                            mIssue.setProductId(pricing.optString("product_id"));
                        }
                    }

                    mIssue.setHasPreviews(jb.optBoolean("has_previews"));
                    mIssue.setDefaultIssueId(jb.optString("default_issue"));
                    ReaderApplication.database.saveIssue(mIssue);
                    issues.add(0, mIssue);
                } catch (Exception e) {
                    Log.e("DataParser", "parseIssue, issue : " + e.getMessage());
                }
            }

            mIssueList.setIssues(issues);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return mIssueList;
    }

    /**
     * optString gives "" when the key is missing.
     */
    public String getSuccess() {
        return issue.optString("success");
    }

    public String getStatus() {
        return issue.optString("status");
    }

    /**
     * Every read uses opt methods with defaults, so a missing info or user_info object just leaves
     * those fields unset. null comes back only if an exception escapes, such as when issue was
     * never set.
     */
    public AccountInfo parseAccountInfo() {
        try {
            AccountInfo mAccountInfo = new AccountInfo();
            mAccountInfo.setSuccess(issue.optBoolean("success", false));
            JSONObject info = issue.optJSONObject("info");
            if (info != null) {
                mAccountInfo.setEmailInfo(info.optBoolean("Email", false));
                mAccountInfo.setLoginNameInfo(info.optBoolean("LoginName", false));
                mAccountInfo.setPasswordInfo(info.optBoolean("Password", false));
                mAccountInfo.setPasswordConfirmInfo(info.optBoolean("PasswordConfirm", false));
            }
            JSONObject mjson = issue.optJSONObject("user_info");
            if (mjson != null) {
                mAccountInfo.setFirstName(mjson.optString("first_name"));
                mAccountInfo.setLastName(mjson.optString("last_name"));
                mAccountInfo.setEmail(mjson.optString("email"));
                mAccountInfo.setUsername(mjson.optString("username"));
                mAccountInfo.setId(mjson.optString("id"));
            }
            mAccountInfo.setMessage(issue.optString("message"));
            return mAccountInfo;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Missing keys give false and "", so only an exception, such as issue being unset, leads to
     * null.
     */
    public ApiResponse parseResponse() {
        try {
            ApiResponse mResponse = new ApiResponse();
            mResponse.setSuccess(issue.optBoolean("success", false));
            mResponse.setMessage(issue.optString("message"));
            return mResponse;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * getString throws for a missing field and ends the loop: apps read before the bad entry are
     * returned, and later ones are dropped. No relatedapp key gives an empty list.
     */
    public ArrayList<RelatedApp> parseRelatedApps() {
        ArrayList<RelatedApp> relatedApps = new ArrayList<RelatedApp>();
        try {
            JSONArray jsondata = issue.optJSONArray("relatedapp");
            if (jsondata != null) {
                for (int i = 0; i < jsondata.length(); i++) {
                    RelatedApp mRelatedApp = new RelatedApp();
                    mRelatedApp.setAppName(jsondata.getJSONObject(i).getString("app_name"));
                    mRelatedApp.setAppDescription(jsondata.getJSONObject(i).getString("app_description"));
                    mRelatedApp.setGooglePlayUrl(jsondata.getJSONObject(i).getString("googleplay_url"));
                    mRelatedApp.setIconUrl(jsondata.getJSONObject(i).getString("default_icon_url"));
                    relatedApps.add(mRelatedApp);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return relatedApps;
    }

    /**
     * The purchased table is cleared before anything is read, so a reply without entitlements
     * leaves it empty. Each issue id is both saved and returned, in source order.
     */
    public ArrayList<String> parseEntitlements() {
        ArrayList<String> purIssue = new ArrayList<String>();
        try {
            JSONObject jsondata = issue.optJSONObject("entitlements");
            ReaderApplication.database.clearTable("PURCHASED_TABLE");

            if (jsondata != null) {
                JSONArray jsonArrayIssues = jsondata.optJSONArray("issues");
                if (jsonArrayIssues != null && jsonArrayIssues.length() > 0) {

                    for (int i = 0; i < jsonArrayIssues.length(); i++) {
                        String id = jsonArrayIssues.optString(i);
                        purIssue.add(id);
                        ReaderApplication.database.savePurchasedIssue(id);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("error :" + e.toString());
        }
        return purIssue;
    }

    /**
     * optString with "" as the fallback, so a missing key gives an empty string.
     */
    public String getAuthorizeUri() {
        String ret = "";
        try {
            ret = issue.optString("authorize_uri", "");
        } catch (Exception e) {
        }
        return ret;
    }

    public String getRawJson() {
        return rawJson;
    }

    /**
     * All stored banners are deleted first, so the database ends up holding only banners from this
     * reply. Entries that are not objects are skipped, and an entry that throws is logged and
     * skipped. The result is a List of Banner typed as Object.
     */
    public Object parseBanners() {
        ReaderApplication.database.deleteAllBanners();
        List<Banner> banners = new ArrayList<Banner>();
        JSONArray bannersJson = issue.optJSONArray("banners");
        if (bannersJson != null) {
            int length = bannersJson.length();

            for (int i = 0; i < length; i++) {
                try {
                    JSONObject jsonObject = bannersJson.optJSONObject(i);
                    if (jsonObject != null) {
                        Banner banner = new Banner();
                        banner.setIndex(jsonObject.optString("index"));
                        banner.setFile(jsonObject.optString("file"));
                        banner.setChecksum(jsonObject.optString("checksum"));
                        banner.setClickthroughUrl(jsonObject.optString("clickthrough_url"));
                        banners.add(banner);
                        ReaderApplication.database.saveBanner(banner);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return banners;
    }

    /**
     * Groups stories by issue_id, one IssueGroup per issue in first-seen order, each story
     * carrying its section title and color. The title comes from data_map.title.content. When
     * image_attributes is non-empty, the thumbnail comes from data_map.image.content.small.url.
     * Any missing required key stops the loop, and the groups and stories read so far are
     * returned. A missing stories array also gives an empty list.
     */
    public Object parseStories() {
        stories = new JSONArray();
        ArrayList<IssueGroup> issueStories = null;
        try {

            issueStories = new ArrayList<IssueGroup>();

            JSONArray issueCatArray = issue.optJSONArray("stories");

            for (int q = 0; q < issueCatArray.length(); q++) {
                resetStory();

                JSONObject storyJson = issueCatArray.getJSONObject(q);

                String issueId = storyJson.getString("issue_id");
                String issueTitle = storyJson.getString("issue_title");

                String issueSectionTitle = storyJson.getString("issuesection_title");
                String issueSectionColor = storyJson.getString("issuesection_color");

                IssueGroup group = findGroup(issueId, issueStories);
                if (group == null) {
                    group = new IssueGroup();
                    group.setIssueId(issueId);
                    group.setIssueTitle(issueTitle);
                    issueStories.add(group);
                }

                Story story = new Story();

                this.story = storyJson;
                story.setRawJson(storyJson.toString());

                story.setId(storyJson.optString("id"));
                story.setIssueId(issueId);
                story.setSectionName(issueSectionTitle);
                story.setColor(issueSectionColor);

                JSONArray attr = storyJson.getJSONArray("image_attributes");
                JSONObject dataMap = storyJson.getJSONObject("data_map");
                JSONObject headline = dataMap.getJSONObject("title");

                story.setTitle(headline.getString("content"));
                if (attr.length() > 0) {
                    JSONObject imgs = dataMap.getJSONObject("image");
                    JSONObject cont = imgs.getJSONObject("content");
                    if (cont != null) {
                        JSONObject small = cont.getJSONObject("small");
                        // The thumbnail is an absolute URL: API_URL with every "/api" replaced by
                        // "/", followed by the relative url. Example: base/api with img/s.jpg
                        // gives base/img/s.jpg.
                        story.setThumbnail(AppConfig.API_URL.replace("/api", "/") + small.getString("url"));
                    }
                }
                group.getStories().add(story);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return issueStories;
    }

    public Setting parseSetting() {
        Setting mSetting = new Setting();
        JSONObject json = issue.optJSONObject("setting");
        if (json != null) {
            try {
                JSONObject rsUrl = json.optJSONObject("rss_url");
                String body = rsUrl.getString("body");

                if (body.contains("http://")) {
                    mSetting.setRssUrl(rsUrl.getString("body"));
                } else {
                    return null;
                }

                JSONObject designPack = json.optJSONObject("design_pack");
                mSetting.setDesignPackUrl("http://" + designPack.getString("body"));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return mSetting;
    }

    /**
     * getString throws at the first missing key. The fields set before it keep their values, and
     * the partly filled UserInfo is still returned.
     */
    public UserInfo parseUser() {
        UserInfo mInfo = new UserInfo();
        try {
            mInfo.setUserId(issue.getString("userId"));
            mInfo.setUserName(issue.getString("userName"));
            mInfo.setFirstName(issue.getString("firstName"));
            mInfo.setLastName(issue.getString("lastName"));
            mInfo.setEmail(issue.getString("email"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mInfo;
    }
}
