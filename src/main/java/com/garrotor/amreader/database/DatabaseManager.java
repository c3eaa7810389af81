/*
 * Stores and reads the reader's local SQLite data: issues, stories, sections, bookmarks, banners,
 * advertisements, news articles, and purchase and download records. Most public methods lock the
 * object's monitor, open a writable connection through DatabaseOpenHelper if none is open, run
 * their query, and close the connection again in a finally block. Callers therefore never manage
 * the connection themselves, but each call pays for one open and one close. Save methods first
 * look for a row by a key column and then insert, update or refuse, while read methods map cursor
 * columns onto model objects. Errors are caught inside each method and become false, null or an
 * empty result rather than an exception.
 */
package com.garrotor.amreader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.model.Ad;
import com.garrotor.amreader.model.Article;
import com.garrotor.amreader.model.Banner;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.IssueList;
import com.garrotor.amreader.model.Purchase;
import com.garrotor.amreader.model.Section;
import com.garrotor.amreader.model.Story;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Usually reached through getInstance, but the constructor is public too. Separate instances each
 * hold their own helper and connection, and the synchronized blocks only order calls made on the
 * same instance.
 */
public class DatabaseManager {

	/**
	 * Handed to DatabaseOpenHelper. When the object comes from getInstance, this is the context
	 * from the very first call.
	 */
	private final Context context;

	/**
	 * Current connection. It is null until the first openDatabase, and nearly every data method
	 * closes it in its finally block, so it is reopened on the next call.
	 */
	private SQLiteDatabase database;

	/**
	 * volatile so that the unlocked check in getInstance sees a fully constructed object when
	 * another thread created it.
	 */
	private static volatile DatabaseManager instance;

	/**
	 * Double-checked locking. The outer test skips the lock once the instance exists, and the
	 * inner test stops two racing first callers from building two objects. Context arguments
	 * passed after the first successful call are ignored.
	 */
	public static DatabaseManager getInstance(Context context) {
		if (instance == null) {
			synchronized (DatabaseManager.class) {
				if (instance == null) {
					instance = new DatabaseManager(context);
				}
			}
		}
		return instance;
	}

	private DatabaseOpenHelper dbHelper;

	/**
	 * Only builds the helper; no connection exists until openDatabase is called.
	 */
	public DatabaseManager(Context context) {
		this.context = context;
		if (dbHelper == null) {
			dbHelper = new DatabaseOpenHelper(this.context);
		}
	}

	/**
	 * Open the connection to the database if it is not open yet.
	 * 
	 * @return DatabaseManager
	 */
	public synchronized DatabaseManager openDatabase() {
		// A connection object that has been closed is replaced rather than reused. This is the
		// branch taken on every call after the previous method closed the connection in its
		// finally block. Returning this lets a caller chain a query onto the open call.
		if (database != null) {
			if (!database.isOpen()) {
				database = dbHelper.getWritableDatabase();
			}
		} else {
			database = dbHelper.getWritableDatabase();
		}

		return this;
	}

	/**
	 * Close the SQLiteDatabase connection.
	 */
	public synchronized void close() {
		// The field keeps the closed object; openDatabase later detects it through isOpen and
		// replaces it.
		if (database != null) {
			database.close();
		}
	}

	/** Check whether database is open or not */
	public synchronized boolean isDatabaseOpen() {

		// Reports false both before the first open and after close, which is what makes the
		// open-if-needed check at the top of each data method work.
		if (database != null) {
			return database.isOpen();
		}
		return false;
	}

	/** Deletes all rows of the given table. */
	public void clearTable(String tableName) {

		// tableName goes straight into the delete call and must name a real table, and a null
		// where-clause removes every row. Errors are only printed, so the caller cannot tell
		// whether anything was removed.
		synchronized (this) {
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}
				database.delete(tableName, null, null);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
			}
		}
	}

	/** Delete bookmark of particular story from database. */
	public boolean deleteBookmarkByStory(String issueId, String storyId) {

		synchronized (this) {
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				// The match is on STORY_ID only. delete returns the number of rows removed: 1 or
				// more gives true, while 0 (no bookmark for that story) and any exception give
				// false.
				long l = database.delete("BOOKMARK",
						"STORY_ID=?", new String[] { storyId });
				if (l <= 0)
					return false;
				else
					return true;
			}
			catch (Exception e) {
				return false;
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
			}
		}
	}

	public boolean deleteDownloadedIssue(String issueId) {

		synchronized (this) {
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				// True only when at least one row was removed. A missing id or an exception falls
				// through to the false after the finally block.
				long l = database.delete("DOWNLOADED_TABLE", "DOWNLOADED_ISSUE_ID"
						+ "=?", new String[] { issueId });
				if (l <= 0)
					return false;
				else
					return true;
			}
			catch (Exception e) {
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
			}
			return false;
		}
	}

	public boolean deleteDownloadedPreview(String issueId) {

		synchronized (this) {
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				// Same rule as deleteDownloadedIssue, applied to the preview table, which uses the
				// same DOWNLOADED_ISSUE_ID column name.
				long l = database.delete("DOWNLOADED_PREVIEW_TABLE", "DOWNLOADED_ISSUE_ID"
						+ "=?", new String[] { issueId });
				if (l <= 0)
					return false;
				else
					return true;
			}
			catch (Exception e) {
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
			}
			return false;
		}
	}

	public boolean deleteAllBanners() {

		synchronized (this) {
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}
				// The null where-clause removes all banners. An already empty table gives false,
				// because zero rows were deleted.
				long l = database.delete("BANNER_TABLE", null, null);
				if (l <= 0)
					return false;
				else
					return true;
			} catch (Exception e) {
			} finally {
				if (isDatabaseOpen()) {
					this.close();
				}
			}
			return false;
		}
	}
	public boolean deleteAdvertisesByIssue(String issueID) {

		synchronized (this) {
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}
				// Removes the issue's ads for both orientations, since ADVERTISE_IS_LANSCAPE is
				// not part of the filter.
				long l = database.delete("ADVERTISE_TABLE", "ADVERTISE_ISSUE_ID" + "=?", new String[] { issueID });
				if(l<=0)
					return false;
				else
				 return true;
			}
			catch(Exception e)
			{
				return false;
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
			}
		}
	}

	/**
	 * This method is used to delete pdf records of an issue from database.
	 * 
	 * @param issueID	issue id.
	 * @return boolean
	 */
	public boolean deletePdfByIssue(String issueID) {

		synchronized (this) {
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				// Every PDF row of the issue goes; false means none existed or the delete threw.
				long l = database.delete("PDF_TABLE", "PDF_ISSUE_ID"+"=?", new String[] { issueID });
				if(l<=0)
					return false;
				else
				  return true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
			finally 
			{
				if (isDatabaseOpen()) {
					this.close();
				}
			}
		}
	}

	public boolean deleteStoriesByIssue(String issueID) {

		synchronized (this) {
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				// Removes every story of the issue. saveStory refuses any STORY_ID already stored,
				// so clearing an issue's rows here is what lets its stories be saved again with
				// new content.
				long l = database.delete("STORY", "ISSUE_ID"+"=?", new String[] { issueID });
				if(l<=0)
					return false;
				else
				  return true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
			finally 
			{
				if (isDatabaseOpen()) {
					this.close();
				}
			}
		}
	}

	public boolean deleteDisplayData(String issueID) {

		synchronized (this) {
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				// Same count-to-boolean rule as the other deletes: at least one removed row gives
				// true.
				long l = database.delete("DISPLAYDATA", "ISSUE_ID"+"=?", new String[] { issueID });
				if(l<=0)
					return false;
				else
				  return true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally 
			{
				if (isDatabaseOpen()) {
					this.close();
				}
			}
			return false;
		}
	}

	/**
	 * This method is used to delete purchased item from database.
	 * 
	 * @param productId	Product Id of the purchased item.
	 * @return boolean
	 */
	public boolean deletePurchasedItem(String productId) {

		synchronized (this) {
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				// Keyed by product id, whereas savePurchasedItem deduplicates by issue id. All
				// rows sharing the product id are removed together.
				long l = database.delete("PURCHASED_ITEM_TABLE", "PURCHASED_ITEM_PRODUCT_ID"+"=?", new String[] { productId });
				if(l<=0)
					return false;
				else
				  return true;
			}
			catch(Exception e)
			{
			}
			finally 
			{
				if (isDatabaseOpen()) {
					this.close();
				}
			}
			return false;
		}
	}

	public ArrayList<String> getDownloadedIssueIds() {

		synchronized (this) {
			// The id is selected twice, once aliased as _id. The loop reads index 1, the plain
			// copy, so the select list must keep this order.
			String queryStr = "select DOWNLOADED_ISSUE_ID as _id , DOWNLOADED_ISSUE_ID from DOWNLOADED_TABLE";
			ArrayList<String> alIssues = null;
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				Cursor cursor = database.rawQuery(queryStr, null);

				// The list is created only after the query succeeds: no rows gives an empty list,
				// while an exception returns null.
				alIssues = new ArrayList<String>();

				if (cursor.moveToFirst()) {
					do {
						String isId = cursor.getString(1);
						Log.d("getDownloadedIssueList", "is  = " + isId);
						alIssues.add(isId);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			catch (Exception e) {
				return null;
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
			}
			return alIssues;
		}
	}
	public ArrayList<String> getDownloadedPreviewIds() {

		synchronized (this) {
			// Same shape as getDownloadedIssueIds, reading index 1 of the preview table. An empty
			// table gives an empty list and an error gives null.
			String queryStr = "select DOWNLOADED_ISSUE_ID as _id , DOWNLOADED_ISSUE_ID from DOWNLOADED_PREVIEW_TABLE";
			ArrayList<String> alIssues = null;
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				Cursor cursor = database.rawQuery(queryStr, null);

				alIssues = new ArrayList<String>();

				if (cursor.moveToFirst()) {
					do {
						String isId = cursor.getString(1);
						Log.d("getDownloadedIssueList", "is  = " + isId);
						alIssues.add(isId);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			catch (Exception e) {
				return null;
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
			}
			return alIssues;
		}
	}
	public ArrayList<String> getPurchasedIssueIds() {

		synchronized (this) {
			String queryStr = "select PURCHASED_ISSUE_ID as _id , PURCHASED_ISSUE_ID from PURCHASED_TABLE";
			ArrayList<String> alIssues = null;
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				Cursor cursor = database.rawQuery(queryStr, null);

				alIssues = new ArrayList<String>();

				if (cursor.moveToFirst()) {
					do {
						// Looked up by name here. The alias is called _id, so this resolves to the
						// plain PURCHASED_ISSUE_ID column.
						String isId = cursor.getString(cursor.getColumnIndex("PURCHASED_ISSUE_ID"));
						Log.d("getPurchasedIssueList", "is  = " + isId);
						alIssues.add(isId);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			catch (Exception e) {
				return null;
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
			}
			return alIssues;
		}
	}

	/** Returns all purchased items from database. */
	public ArrayList<Purchase> getPurchasedItems() {

		synchronized (this) {
			ArrayList<Purchase> purchases;
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				// Every stored purchased item is returned in table order; the table is not
				// filtered by user or store type.
				Cursor cursor = database.rawQuery("select * from PURCHASED_ITEM_TABLE", null);
				purchases = new ArrayList<Purchase>();

				if (cursor.moveToFirst()) {
					do {
						Purchase purchase = new Purchase();
						purchase.setIssueId(cursor.getString(cursor.getColumnIndex("PURCHASED_ITEM_ISSUE_ID")));
						purchase.setBilling(cursor.getString(cursor.getColumnIndex("PURCHASED_ITEM_ISSUE_BILLING")));
						purchase.setProductId(cursor.getString(cursor.getColumnIndex("PURCHASED_ITEM_PRODUCT_ID")));
						purchase.setUserId(cursor.getString(cursor.getColumnIndex("PURCHASED_ITEM_USER_ID")));
						purchase.setReceiptTypeId(cursor.getString(cursor.getColumnIndex("PURCHASED_ITEM_RECEIPT_TYPE_ID")));
						purchase.setStoreType(cursor.getString(cursor.getColumnIndex("PURCHASED_ITEM_STORE_TYPE")));
						purchases.add(purchase);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			catch (Exception e) {
				// A failure gives an empty list rather than null, so callers can iterate the
				// result without a null check.
				return new ArrayList<Purchase>();
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
			}
			return purchases;
		}
	}

	/** Returns all latest news items from database. */
	public ArrayList<Article> getArticles() {

		synchronized (this) {
			ArrayList<Article> articles;
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				// Rows come back in table order. LATESTNEWS_ITEM_ORDER is copied onto each article
				// but does not sort the result.
				Cursor cursor = database.rawQuery("select * from LATESTNEWS_ITEM_TABLE", null);
				articles = new ArrayList<Article>();

				if (cursor.moveToFirst()) {
					do {
						Article article = new Article();
						article.setId(cursor.getString(cursor.getColumnIndex("LATESTNEWS_ITEM_ID")));
						article.setPubDate(cursor.getString(cursor.getColumnIndex("LATESTNEWS_ITEM_PUBDATE")));
						article.setTitle(cursor.getString(cursor.getColumnIndex("LATESTNEWS_ITEM_TITLE")));
						// Reads the column named PURCHASED_ITEM_PRODUCT_ID in the news table, the
						// same name saveArticle writes.
						article.setProductId(cursor.getString(cursor.getColumnIndex("PURCHASED_ITEM_PRODUCT_ID")));
						article.setOrder(cursor.getInt(cursor.getColumnIndex("LATESTNEWS_ITEM_ORDER")));
						articles.add(article);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			catch (Exception e) {
				return new ArrayList<Article>();
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
			}
			return articles;
		}
	}

	/** Returns all banners from database. */
	public List<Banner> getBanners() {

		synchronized (this) {
			List<Banner> banners;
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				banners = new ArrayList<Banner>();
				// A fresh cursor sits before the first row, so the while loop on moveToNext visits
				// every row, and none for an empty table.
				Cursor cursor = database.query("BANNER_TABLE", null, null, null, null, null, null);

				while (cursor.moveToNext()) {
					Banner banner = new Banner();
					banner.setIndex(cursor.getString(cursor.getColumnIndex("BANNER_INDEX")));
					banner.setFile(cursor.getString(cursor.getColumnIndex("BANNER_FILE")));
					banner.setChecksum(cursor.getString(cursor.getColumnIndex("BANNER_CHECKSUME")));
					banner.setClickThroughUrl(cursor.getString(cursor.getColumnIndex("BANNER_CLICK_THROUGH_URL")));
					banners.add(banner);
				}
				cursor.close();
			}
			catch (Exception e) {
				// On failure the method returns null, unlike the empty list it returns for an
				// empty table.
				banners = null;
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
			}
			return banners;
		}
	}

	/**
	 * This method is used to save banner in database.
	 * 
	 * @param banner	Banner object.
	 * @return boolean
	 */
	public boolean saveBanner(Banner banner) {

		// Upsert keyed by BANNER_INDEX: with no matching row the values are inserted, otherwise
		// they overwrite the existing row.
		synchronized (this) {
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				long lRow = 0;
				ContentValues values = new ContentValues();
				values.put("BANNER_INDEX", banner.getIndex());
				values.put("BANNER_FILE", banner.getFile());
				values.put("BANNER_CHECKSUME", banner.getChecksum());
				values.put("BANNER_CLICK_THROUGH_URL", banner.getClickThroughUrl());

				String queryStr = "select *\tfrom BANNER_TABLE where BANNER_INDEX=?";
				// String.valueOf turns a null index into the text "null" for the lookup.
				Cursor cursor = database.rawQuery(queryStr, new String[] { String.valueOf(banner.getIndex()) });
				int cnt = cursor.getCount();

				if (cnt < 1) {
					cursor.close();
					lRow = database.insert("BANNER_TABLE", null, values);
					if (lRow != -1) {
						return true;
					}
					else {
						return false;
					}
				}
				else {
					cursor.close();
					// Runs while the connection is still open and inside this lock; the finally
					// block closes the connection only after this returns.
					return updateBannerByIndex(banner.getIndex(), values);
				}
			}
			catch (Exception e) {
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
			}
			return false;
		}
	}

	/**
	 * Needs an open connection and the caller's lock, which is why only saveBanner calls it.
	 * update returns the count of rows changed, so any update that completes gives true, including
	 * one that matched zero rows.
	 */
	private boolean updateBannerByIndex(String bannerIndex, ContentValues values) {

		try {
			if (database.update("BANNER_TABLE", values, "BANNER_INDEX" + "=?",
					new String[] { bannerIndex }) != -1)
				return true;
		}
		catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * This method is used to save advertise in database if it is not stored yet.
	 * 
	 * @param ad	Ad object.
	 * @param isLandscape	whether the advertise is for landscape orientation.
	 * @return boolean
	 */
	public boolean saveAdvertise(Ad ad, boolean isLandscape) {

		synchronized (this) {
			Cursor cursor = null;
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				ContentValues values = new ContentValues();

				values.put("ADVERTISE_ID", ad.getId());
				values.put("ADVERTISE_ISSUE_ID", ad.getIssueId());
				values.put("ADVERTISE_TOC_ID", ad.getTocId());
				values.put("ADVERTISE_STORY_ID", ad.getStoryId());
				values.put("ADVERTISE_POSITION", ad.getPosition());
				values.put("ADVERTISE_PRIORITY", ad.getPriority());
				// ContentValues stores the boolean as the integer 1 or 0, which is why the lookup
				// below binds "1" or "0".
				values.put("ADVERTISE_IS_LANSCAPE", isLandscape);
				values.put("ADVERTISE_PAGE_NUMBER", ad.getPageNumber());
				values.put("ADVERTISE_FILE_URL", ad.getFileUrl());
				values.put("ADVERTISE_CHECKSUM", ad.getChecksum());
				values.put("ADVERTISE_CLICK_URL", ad.getClickUrl());

				String queryStr = "select *\tfrom ADVERTISE_TABLE where ADVERTISE_ID=? and ADVERTISE_ISSUE_ID=? and ADVERTISE_IS_LANSCAPE=?";

				// String.valueOf turns a null id into the text "null", because a null selection
				// argument cannot be bound. Duplicates are judged by (ADVERTISE_ID,
				// ADVERTISE_ISSUE_ID, ADVERTISE_IS_LANSCAPE), so one ad id can be stored once per
				// issue and orientation. An existing row is left unchanged and the method returns false.
				if ((cursor = database.rawQuery(queryStr, new String[] { String.valueOf(ad.getId()),
						String.valueOf(ad.getIssueId()), isLandscape ? "1" : "0" })).getCount() >= 1) {
					return false;
				}
				return (database.insert("ADVERTISE_TABLE", null, values) != -1);
			}
			catch (Exception e) {
				return false;
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * This method is used to save issue data in database.
	 * 
	 * @param issue	Issue object.
	 * @return boolean
	 */
	public boolean saveIssue(Issue issue) {

		synchronized (this) {
			Cursor cursor = null;
			// A null issue never touches the database and returns false.
			if (issue != null) {
				try {
					if (!isDatabaseOpen()) {
						openDatabase();
					}

					// create a new map of values, where column names are the keys
					ContentValues values = new ContentValues();

					// Only these columns are written. ISSUE_RAW_DATA and ISSUE_VIDEO_URL are
					// absent, so an update keeps their stored values. Raw data is written
					// separately through updateIssueRawData.
					values.put("ISSUE_ID", issue.getId());
					values.put("ISSUE_MAIN_ID", issue.getMainId()); 
					values.put("ISSUE_NAME", issue.getName());
					values.put("ISSUE_DETAIL", issue.getDetail());
					values.put("ISSUE_PUBLISHED_DATE", issue.getPublishedDate());
					values.put("ISSUE_COVER_DATE", issue.getCoverDate());
					values.put("ISSUE_PRICE", issue.getPrice());
					values.put("ISSUE_DISCOUNT", issue.getDiscount());
					values.put("ISSUE_IS_SPECIAL", issue.isSpecial());
					values.put("ISSUE_PUBLISHED", issue.isPublished());
					values.put("ISSUE_IS_PURCHASED", issue.isPurchased());
					values.put("ISSUE_CONVER_IMAGE_THUMB", issue.getCoverImageThumb());
					values.put("ISSUE_CONVER_IMAGE_PORT", issue.getCoverImagePortrait());
					values.put("ISSUE_CONVER_IMAGE_LANSCAPE", issue.getCoverImageLandscape());
					values.put("ISSUE_CHANNEL", issue.getChannel());
					values.put("ISSUE_PRODUCT_ID", issue.getProductId());
					values.put("ISSUE_HAS_PREVIEW", issue.hasPreview());
					values.put("ISSUE_DEFAULT_ID", issue.getDefaultId());
					
					String queryStr = "select * from ISSUE_TABLE where ISSUE_ID=?";
					cursor = database.rawQuery(queryStr, new String[] { String.valueOf(issue.getId()) });
					int cnt = cursor.getCount();

					// An existing id is updated and a new id is inserted. Neither result is
					// checked, so true means only that no exception was thrown.
					if (cnt > 0) {
						updateIssueById(issue.getId(), values);
					}
					else {
						database.insert("ISSUE_TABLE", null, values);
					}
					return true;
				}
				
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					if (isDatabaseOpen()) {
						this.close();
					}
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			return false;
		}

	}

	/**
	 * Same contract as updateBannerByIndex: it needs the caller's open connection, and a completed
	 * update gives true whatever its row count.
	 */
	private boolean updateIssueById(String issueId, ContentValues values) {

		try {
			if (database.update("ISSUE_TABLE", values, "ISSUE_ID" + "=?",
					new String[] { issueId }) != -1)
				return true;
		}
		catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * This method is used to get Issue object from database by issueID.
	 * 
	 * @param issueID issue id.
	 * @return issue	issue object.
	 */
	public Issue getIssueById(String issueID) {

		synchronized (this) {
			Issue issue = null;
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				Log.d("getIssueByIssueId", "issueID="+issueID);
				// Columns are read by position below. Index 0 is the _id alias of ISSUE_ID, the
				// plain copy at index 1 is skipped, and indexes 2 through 15 follow this list.
				// Reordering or inserting a column here shifts every later index.
				String query = "select ISSUE_ID as _id , ISSUE_ID,ISSUE_NAME,ISSUE_PUBLISHED_DATE,ISSUE_PRICE,ISSUE_DISCOUNT,ISSUE_IS_PURCHASED,ISSUE_CONVER_IMAGE_THUMB,ISSUE_CONVER_IMAGE_PORT,ISSUE_CONVER_IMAGE_LANSCAPE,ISSUE_CHANNEL,ISSUE_RAW_DATA,ISSUE_MAIN_ID,ISSUE_HAS_PREVIEW,ISSUE_DEFAULT_ID,ISSUE_PUBLISHED from ISSUE_TABLE where ISSUE_ID=?";
				Log.d("@jdoe",query);
				
				Cursor cursor = database.rawQuery(query, new String[] { issueID });

				if (cursor.moveToFirst()) {

					issue = new Issue();
					String id = cursor.getString(0);
					String issueName = cursor.getString(2);
					String publishedDate = cursor.getString(3);
					String price = cursor.getString(4);
					String discount = cursor.getString(5);
					// Flags are stored as integers, and only 1 counts as true; any other stored
					// value gives false.
					int purchaged = cursor.getInt(6);
					String thumbnailPath = cursor.getString(7);
					String portraitPath = cursor.getString(8);
					String landscapePath = cursor.getString(9);
					String channel = cursor.getString(10);
					String rawData = cursor.getString(11);
					String mainId = cursor.getString(12);
					int preview = cursor.getInt(13);
					String defaultId = cursor.getString(14);
					int published = cursor.getInt(15);
					
					
					issue.setId(id);
					issue.setName(issueName);
					issue.setPublishedDate(publishedDate);
					issue.setPrice(price);
					issue.setDiscount(discount);
					issue.setPurchased(purchaged == 1 ? true : false);
					issue.setPublished(published == 1 ? true : false);
					issue.setCoverImageThumb(thumbnailPath);
					issue.setCoverImagePortrait(portraitPath);
					issue.setCoverImageLandscape(landscapePath);
					issue.setChannel(channel);
					issue.setRawData(rawData);
					issue.setMainId(mainId);
					issue.setHasPreview(preview == 1?true:false);
					issue.setDefaultId(defaultId);
				}
				cursor.close();
			}
			catch (Exception e) {
				return null;
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
			}

			// Null both for an unknown id and for a failed query, so callers cannot tell the two
			// apart.
			return issue;
		}
	}

	/**
	 * This method is used to insert Stories in database.
	 * 
	 * @param story	Story object.
	 * @param issueID issue id.
	 * @return boolean
	 */
	public boolean saveStory(Story story, String issueID, String tocId, String tocTitle) {

		synchronized (this) {
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				// Create a new map of values, where column names are the keys
				ContentValues values = new ContentValues();

				// Besides the story's own fields, the row records the issue and table-of-contents
				// entry it was filed under, which the search and lookup methods return.
				values.put("STORY_ID", story.getId());
				values.put("TOC_ID", tocId);
				values.put("TOC_NAME", tocTitle);
				values.put("ISSUE_ID", issueID);
				values.put("INTRO", story.getIntro());
				values.put("TITLE", story.getTitle());
				values.put("SUB_TITLE", story.getSubTitle());
				values.put("THUMB", story.getThumb());
				values.put("COLOR", story.getColor());
				values.put("BODY", story.getBody());
				values.put("IS_COVER", story.isCover());
				values.put("STORY_TYPE", story.getType());
				values.put("URL_ALIAS", story.getUrlAlias());
				values.put("STRAPLINE", story.getStrapline());
				values.put("STORY_PDF_INDEX", story.getPdfIndex());
				values.put("STORY_ORDER", story.getOrder());
				
				// Insert-only: a STORY_ID already stored, under any issue, makes this return false
				// and leaves the old row untouched. To replace a story, its row has to be deleted
				// first, for example through deleteStoriesByIssue.
				String queryStr = "select *\tfrom STORY where STORY_ID=?";

				Cursor cursor = database.rawQuery(queryStr, new String[] { String.valueOf(story.getId()) });
				int cnt = cursor.getCount();

				if (cnt < 1) {
					cursor.close();
					return (database.insert("STORY", null, values) != -1);
				}
				else {
					cursor.close();
					return false;
				}
			}
			
			catch (Exception e) {
			}
			
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
			}
			
			return false;
		}
	}

	/** Searching stories of particular issue based on user's search string. */
	public ArrayList<Story> searchStories(String issueId, String queryText) {

		synchronized (this) {

			String qStr = "select STORY_ID as _id , STORY_ID,THUMB,ISSUE_ID,TOC_ID,TOC_NAME,STORY_ORDER,TITLE,COLOR,STORY_PDF_INDEX from STORY where (BODY LIKE ? OR TITLE LIKE ?) AND ISSUE_ID=?";
			// The user's text is wrapped in % and bound as a parameter, so it cannot change the
			// SQL, but any % or _ inside it still act as LIKE wildcards. For example, "war"
			// becomes "%war%" and matches war anywhere in the body or title; SQLite's LIKE ignores
			// ASCII case by default.
			String pattern = "%" + queryText + "%";

			ArrayList<Story> stories = null;

			Cursor cursor = null;
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}
				cursor = database.rawQuery(qStr, new String[] { pattern, pattern, issueId });

				if (cursor.moveToFirst()) 
				{
					// The list is created only when a first row exists, so no match returns null,
					// not an empty list.
					stories = new ArrayList<Story>();
					do
					{
						// A row that fails to map is printed and skipped, so the remaining matches
						// are still returned.
						try {
							Story story = new Story();
							story.setIssueId(cursor.getString(cursor.getColumnIndex("ISSUE_ID")));
							story.setId(cursor.getString(cursor.getColumnIndex("STORY_ID")));
							story.setTitle(cursor.getString(cursor.getColumnIndex("TITLE")));
							story.setTocName(cursor.getString(cursor.getColumnIndex("TOC_NAME")));
							story.setTocId(cursor.getString(cursor.getColumnIndex("TOC_ID")));
							story.setColor(cursor.getString(cursor.getColumnIndex("COLOR")));
							story.setPdfIndex(cursor.getString(cursor.getColumnIndex("STORY_PDF_INDEX")));
							story.setThumb(cursor.getString(cursor.getColumnIndex("THUMB")));
							// Order is copied as text, as stored; the rows themselves are not
							// sorted by it.
							story.setOrder(cursor.getString(cursor.getColumnIndex("STORY_ORDER")));
							stories.add(story);
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}while(cursor.moveToNext());
				}
			}
			

			catch (Exception e) {
				return null;
			}
			
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
				if(cursor != null)
				{
					cursor.close();
				}
			}
			return stories;
		}
	}

	/**  
	 * Searching the bookmarks of particular issue based on user's search string. */
	public ArrayList<Story> searchBookmarks(String issueId, String queryText) {

		synchronized (this) {

			// Matches only the stored story name, since bookmark rows keep no body text.
			String queryStr = "select STORY_ID as _id , ISSUE_ID,STORY_ID,TOC_ID,THUMB,STORY_NAME,TOC_NAME,BOOKMARK_COLOR,BOOKMARK_STORY_PDF_INDEX from BOOKMARK where ISSUE_ID=? AND STORY_NAME LIKE ?";

			ArrayList<Story> alStories = null;
			Cursor cursor = null;
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}
				// Bound in the order of the placeholders: the issue id first, then the wrapped
				// search text.
				cursor = database.rawQuery(queryStr, new String[] { issueId, "%" + queryText + "%" });
				if (cursor.moveToFirst()) 
				{
					alStories = new ArrayList<Story>();
					do
					{
						try {
								Story story = new Story();

								story.setIssueId(
										cursor.getString(cursor.getColumnIndex("ISSUE_ID")));
								story.setId(
										cursor.getString(cursor.getColumnIndex("STORY_ID")));
								story.setTitle(
										cursor.getString(cursor.getColumnIndex("STORY_NAME")));
								story.setTocName(
										cursor.getString(cursor.getColumnIndex("TOC_NAME")));
								story.setTocId(
										cursor.getString(cursor.getColumnIndex("TOC_ID")));
								story.setColor(
										cursor.getString(cursor.getColumnIndex("BOOKMARK_COLOR")));
								story.setPdfIndex(
										cursor.getString(cursor.getColumnIndex("BOOKMARK_STORY_PDF_INDEX")));
								story.setThumb(
										cursor.getString(cursor.getColumnIndex("THUMB")));

								alStories.add(story);
							}
						
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}while(cursor.moveToNext());
				}
			}
			
			catch (Exception e) {
				return null;
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
				if(cursor != null)
				{
					cursor.close();
				}
			}
			return alStories;
		}
	}

	/**
	 * This method is used to get the advertises of an issue for one orientation, grouped by story id and position.
	 * 
	 * @param issueId	issue id.
	 * @return map of advertise lists keyed by "storyId_position".
	 */
	public HashMap<Object, ArrayList<Ad>> getAdvertisesByIssueId(String issueId, boolean isLandscape) {

		synchronized (this) {

			HashMap<Object, ArrayList<Ad>> adList = null;

			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				Log.d("getAdvertiseIssueId", "issueID="+issueId);
				String queryStr = "select *  from ADVERTISE_TABLE where ADVERTISE_ISSUE_ID=? and ADVERTISE_IS_LANSCAPE=?";
				Log.d("@getAdvertiseIssueIdAndTocId", queryStr);

				// Orientation is matched as "1" or "0", the integer form saveAdvertise stored.
				Cursor cursor = database.rawQuery(queryStr, new String[] { issueId, isLandscape ? "1" : "0" });

				adList = new HashMap<Object, ArrayList<Ad>>();

				if (cursor.moveToFirst()) {
					do {

						Ad ad = new Ad();
						ad.setId(cursor.getString(cursor.getColumnIndex("ADVERTISE_ID")));
						// Taken from the argument, which equals the matched column on every row.
						ad.setIssueId(issueId);
						ad.setPageNumber(cursor.getString(cursor.getColumnIndex("ADVERTISE_PAGE_NUMBER")));
						ad.setTocId(cursor.getString(cursor.getColumnIndex("ADVERTISE_TOC_ID")));
						ad.setStoryId(cursor.getString(cursor.getColumnIndex("ADVERTISE_STORY_ID")));
						ad.setPosition(cursor.getString(cursor.getColumnIndex("ADVERTISE_POSITION")));
						ad.setPriority(cursor.getInt(cursor.getColumnIndex("ADVERTISE_PRIORITY")));
						ad.setFileUrl(cursor.getString(cursor.getColumnIndex("ADVERTISE_FILE_URL")));
						ad.setChecksum(cursor.getString(cursor.getColumnIndex("ADVERTISE_CHECKSUM")));
						ad.setClickUrl(cursor.getString(cursor.getColumnIndex("ADVERTISE_CLICK_URL")));
						ad.setLandscape(cursor.getInt(cursor.getColumnIndex("ADVERTISE_IS_LANSCAPE")) == 1);
						
						// The key joins story id and position with an underscore. For example,
						// story "42" at position "top" gives "42_top", and a null story id gives
						// "null_top". Rows sharing a key collect in one list, in cursor order.
						String key = ad.getStoryId()+"_"+ad.getPosition();
						ArrayList<Ad> ads = adList.get(key);

						if (ads == null) {
							ads = new ArrayList<Ad>();
							adList.put(key, ads);
						}

						ads.add(ad);

					} while (cursor.moveToNext());
				}

				cursor.close();
				Log.d("getAdvertiseIssueId", "Add list: ");
			}
			catch (Exception e) {
				e.printStackTrace();
				// An error gives null, while an issue with no ads gives an empty map.
				return null;
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
			}
			return adList;
		}
	}

	/**
	 * This method is used to get Story object with the help of story id.
	 * 
	 * @param storyId	story id.
	 * @return Story object.
	 */
	public Story getStoryById(String storyId) {

		synchronized (this) {
			Cursor cursor = null;
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				// Only the first matching row is used. Listing fields are copied, but BODY, INTRO
				// and the other stored text columns are not loaded onto the story.
				cursor = database.query("STORY", null, "STORY_ID" + " =? ",
						new String[] { storyId }, null, null, null);

				if (cursor.moveToFirst()) {
					Story story = new Story();

					story.setIssueId(
							cursor.getString(cursor.getColumnIndex("ISSUE_ID")));
					story.setTocId(
							cursor.getString(cursor.getColumnIndex("TOC_ID")));
					story.setId(
							cursor.getString(cursor.getColumnIndex("STORY_ID")));
					story.setThumb(
							cursor.getString(cursor.getColumnIndex("THUMB")));
					story.setTitle(
							cursor.getString(cursor.getColumnIndex("TITLE")));
					story.setTocName(
							cursor.getString(cursor.getColumnIndex("TOC_NAME")));
					story.setColor(
							cursor.getString(cursor.getColumnIndex("COLOR")));
					story.setPdfIndex(
							cursor.getString(cursor.getColumnIndex("STORY_PDF_INDEX")));
					story.setOrder(
							cursor.getString(cursor.getColumnIndex("STORY_ORDER")));
					

					return story;
				}
			}
			catch (Exception e) {
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
				if(cursor != null)
				{
					cursor.close();
				}
			}
			return null;
		}
	}

	/**
	 * This method is used to get IssueList object with all issues; unpublished issues are
	 * only included when the application has a user id.
	 * 
	 * @return IssueList object.
	 */
	public IssueList getIssueList() 

	{
		synchronized (this) {

			String queryStr = "select * from ISSUE_TABLE";
			
			IssueList issueList = new IssueList();

			Cursor cursor = null;
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}
				
				// Read inside the try, so a failure here also lands in the catch and returns an
				// IssueList with no issues set.
				String userId = ReaderApplication.getInstance().getCurrentUserId() ;
				
				ArrayList<Issue> alIssues = new ArrayList<Issue>();

				cursor = database.rawQuery(queryStr, null);

				if (cursor.moveToFirst()) {
					do {
						// With no current user id, only rows whose ISSUE_PUBLISHED is non-zero are
						// kept; with any user id, every row is kept. For example, rows with
						// published flags 1, 0, 1 give three issues when a user id is present and
						// two otherwise.
						if(userId != null || cursor.getInt(cursor.getColumnIndex("ISSUE_PUBLISHED")) != 0)
						{
						Issue issue;

						issue = new Issue();

						issue.setId(
								cursor.getString(cursor.getColumnIndex("ISSUE_ID")));
						issue.setMainId(
								cursor.getString(cursor.getColumnIndex("ISSUE_MAIN_ID")));
						issue.setName(
								cursor.getString(cursor.getColumnIndex("ISSUE_NAME")));
						issue.setDetail(
								cursor.getString(cursor.getColumnIndex("ISSUE_DETAIL")));
						issue.setPublishedDate(
								cursor.getString(cursor
										.getColumnIndex("ISSUE_PUBLISHED_DATE")));
						issue.setCoverDate(
								cursor.getString(cursor.getColumnIndex("ISSUE_COVER_DATE")));
						issue.setPrice(
								cursor.getString(cursor.getColumnIndex("ISSUE_PRICE")));
						issue.setDiscount(
								cursor.getString(cursor.getColumnIndex("ISSUE_DISCOUNT")));
						issue.setPublished(
								cursor.getInt(cursor.getColumnIndex("ISSUE_PUBLISHED")) == 1 ? true
										: false);
						issue.setPurchased(
								cursor.getInt(cursor.getColumnIndex("ISSUE_IS_PURCHASED")) == 1 ? true
										: false);
						issue.setCoverImageThumb(
								cursor.getString(cursor
										.getColumnIndex("ISSUE_CONVER_IMAGE_THUMB")));
						issue.setCoverImagePortrait(
								cursor.getString(cursor
										.getColumnIndex("ISSUE_CONVER_IMAGE_PORT")));
						issue.setCoverImageLandscape(
								cursor.getString(cursor
										.getColumnIndex("ISSUE_CONVER_IMAGE_LANSCAPE")));
						issue.setChannel(
								cursor.getString(cursor.getColumnIndex("ISSUE_CHANNEL")));
						issue.setVideoUrl(
								cursor.getString(cursor.getColumnIndex("ISSUE_VIDEO_URL")));
						issue.setProductId(
								cursor.getString(cursor.getColumnIndex("ISSUE_PRODUCT_ID")));
						issue.setHasPreview(
								cursor.getInt(cursor.getColumnIndex("ISSUE_HAS_PREVIEW")) == 1 ? true
										: false);

						alIssues.add(issue);
						
						}
						
						// The loop ends on the last row through isLast rather than through
						// moveToNext's return value. Every row, kept or filtered out, advances the
						// cursor exactly once.
						if (cursor.isLast()) {
							break;
						}
						cursor.moveToNext();

					}
					while (true);
					
					// setIssues runs only when the table has at least one row. An empty table
					// returns an IssueList whose issues were never set, while rows that are all
					// filtered out give an empty list.
					issueList.setIssues(alIssues);
				}

			}
			
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
				if(cursor != null)
				{
					cursor.close();
				}
			}
			return issueList;
		}

	}

	/**
	 * This method is used to get the raw data of an issue.
	 * 
	 * @param issueId	issue id.
	 * @return String
	 */
	public String getIssueRawData(String issueId) {

		synchronized (this) {
			String issueData = null;
			Cursor cursor = null;
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}
				// Null for an unknown issue, for a stored null, and for any error.
				String query = "select ISSUE_RAW_DATA from ISSUE_TABLE where ISSUE_ID=?";
				cursor = database.rawQuery(query, new String[] { issueId });
				if (cursor.moveToFirst()) {
					issueData = cursor.getString(cursor.getColumnIndex("ISSUE_RAW_DATA"));
				}
			}
			catch (Exception e) {
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
				if(cursor != null)
				{
					cursor.close();
				}
			}
			return issueData;
		}
	}

	public boolean updateIssueRawData(String issueId, String rawData) {

		synchronized (this) {
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}
				ContentValues values = new ContentValues();

				values.put("ISSUE_RAW_DATA", rawData);

				// Changes only ISSUE_RAW_DATA. An unknown issue id changes zero rows and still
				// returns true, since 0 is not -1.
				if (database.update("ISSUE_TABLE", values, "ISSUE_ID" + "=?",
						new String[] { issueId }) != -1)
					return true;
				else
					return false;
			}
			catch (Exception e) {
				return false;
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
			}
		}
	}

	public boolean savePurchasedIssue(String issueId) {

		synchronized (this) {
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				// Create a new map of values, where column names are the keys
				ContentValues values = new ContentValues();

				values.put("PURCHASED_ISSUE_ID", issueId);

				// Insert-once: an id already present returns false, so false means either "already
				// purchased" or "error".
				String queryStr = "select *\tfrom PURCHASED_TABLE where PURCHASED_ISSUE_ID=?";

				Cursor cursor = database.rawQuery(queryStr, new String[] { issueId });
				int cnt = cursor.getCount();

				if (cnt < 1) {
					cursor.close();
					return (database.insert("PURCHASED_TABLE", null, values) != -1);
				}
				else {
					cursor.close();
					return false;
				}
			}
			
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
			}
			return false;
		}
	}

	/** Saves downloaded issue id in database if it is not stored yet. */
	public boolean saveDownloadedIssue(String issueId) {

		synchronized (this) {
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				ContentValues values = new ContentValues();

				values.put("DOWNLOADED_ISSUE_ID", issueId);

				// Same insert-once rule, applied to full downloads; getDownloadedIssueIds reads
				// these rows back.
				String queryStr = "select *\tfrom DOWNLOADED_TABLE where DOWNLOADED_ISSUE_ID=?";

				Cursor cursor = database.rawQuery(queryStr, new String[] { issueId });
				int cnt = cursor.getCount();

				if (cnt < 1) {
					cursor.close();
					return (database.insert("DOWNLOADED_TABLE", null, values) != -1);
				}
				else {
					cursor.close();
					return false;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
			}
			return false;
		}
	}

	/** Saves downloaded preview issue id in database if it is not stored yet. */
	public boolean saveDownloadedPreview(String issueId) {

		synchronized (this) {
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				ContentValues values = new ContentValues();

				values.put("DOWNLOADED_ISSUE_ID", issueId);

				// Preview downloads are kept in their own table, so one issue id can appear both
				// here and in DOWNLOADED_TABLE.
				String queryStr = "select *\tfrom DOWNLOADED_PREVIEW_TABLE where DOWNLOADED_ISSUE_ID=?";

				Cursor cursor = database.rawQuery(queryStr, new String[] { issueId });
				int cnt = cursor.getCount();

				if (cnt < 1) {
					cursor.close();
					return (database.insert("DOWNLOADED_PREVIEW_TABLE", null, values) != -1);
				}
				else {
					cursor.close();
					return false;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
			}
			return false;
		}
	}

	/** Saves purchased item in database if no item for its issue is stored yet. */
	public boolean savePurchasedItem(Purchase purchase) {

		synchronized (this) {
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				ContentValues values = new ContentValues();

				values.put("PURCHASED_ITEM_ISSUE_ID", purchase.getIssueId());
				values.put("PURCHASED_ITEM_ISSUE_BILLING", purchase.getBilling());
				values.put("PURCHASED_ITEM_PRODUCT_ID", purchase.getProductId());
				values.put("PURCHASED_ITEM_RECEIPT_TYPE_ID", purchase.getReceiptTypeId());
				values.put("PURCHASED_ITEM_USER_ID", purchase.getUserId());
				values.put("PURCHASED_ITEM_STORE_TYPE", purchase.getStoreType());

				// Deduplicated by issue id, so a second purchase for the same issue is refused
				// even with another product id. That issue's earlier row has to be removed through
				// deletePurchasedItem (by product id) before a new one can be queued.
				String queryStr = "select *\tfrom PURCHASED_ITEM_TABLE where PURCHASED_ITEM_ISSUE_ID=?";

				Cursor cursor = database.rawQuery(queryStr, new String[] { String.valueOf(purchase.getIssueId()) });
				int cnt = cursor.getCount();

				if (cnt < 1) {
					cursor.close();
					return (database.insert("PURCHASED_ITEM_TABLE", null, values) != -1);
				}
				else {
					cursor.close();
					return false;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
			}
			return false;
		}
	}

	/** Saves latest news item in database, or updates it if its id is already stored. */
	public boolean saveArticle(Article article) {

		synchronized (this) {
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				ContentValues values = new ContentValues();

				values.put("LATESTNEWS_ITEM_ID", article.getId());
				values.put("LATESTNEWS_ITEM_PUBDATE", article.getPubDate());
				values.put("LATESTNEWS_ITEM_TITLE", article.getTitle());
				values.put("PURCHASED_ITEM_PRODUCT_ID", article.getProductId());
				values.put("LATESTNEWS_ITEM_ORDER", article.getOrder());

				String queryStr = "select *\tfrom LATESTNEWS_ITEM_TABLE where LATESTNEWS_ITEM_ID=?";

				Cursor cursor = database.rawQuery(queryStr, new String[] { String.valueOf(article.getId()) });
				int cnt = cursor.getCount();

				// A new id inserts a row. Otherwise the values are written to the row with that id.
				if (cnt < 1) {
					cursor.close();
					return (database.insert("LATESTNEWS_ITEM_TABLE", null, values) != -1);
				}
				else {
					cursor.close();
					// The existing row is rewritten in full with the same id, so the stored title,
					// date and order always follow the latest save.
					return (database.update("LATESTNEWS_ITEM_TABLE", values, "LATESTNEWS_ITEM_ID=?",
							new String[] { String.valueOf(article.getId()) }) != -1);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
			}
			return false;
		}
	}

	/** Saving bookmarks in database. */
	public boolean saveBookmark(String issueId, String tocId, String storyId, String thumbPath,
			String storyName, String tocName, String color, String pdfIndex, String storyOrder) {

		synchronized (this) {
			Cursor cursor = null;
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				// Create a new map of values, where column names are the keys
				ContentValues values = new ContentValues();

				values.put("ISSUE_ID", issueId);
				values.put("STORY_ID", storyId);
				values.put("TOC_ID", tocId);
				values.put("THUMB", thumbPath);
				values.put("STORY_NAME", storyName);
				values.put("TOC_NAME", tocName);
				values.put("BOOKMARK_COLOR", color);
				values.put("BOOKMARK_STORY_PDF_INDEX", pdfIndex);
				values.put("BOOKMARK_STORY_ORDER", storyOrder);

				// Only STORY_ID is checked, so a story is bookmarked at most once across all
				// issues. A repeat returns false and leaves the stored fields unchanged.
				String queryStr = "select *\tfrom BOOKMARK where STORY_ID=?";

				cursor = database
						.rawQuery(queryStr, new String[] { storyId });
				int cnt = cursor.getCount();

				if (cnt < 1) {
					return (database.insert("BOOKMARK", null, values) != -1);
				}
				else {
					return false;
				}
			}
			catch (Exception e) {
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
				if(cursor != null)
				{
					cursor.close();
				}
			}
			return false;
		}
	}

	/** Check whether a story of particular issue is bookmarked. */
	public boolean isBookmarked(String issueId, String storyId) {

		synchronized (this) {
			Cursor cursor = null;
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				cursor = database.query("BOOKMARK", null, "ISSUE_ID=? and STORY_ID=?",
						new String[] { issueId, storyId }, null, null, null);

				// Both ids must match here, while saveBookmark and deleteBookmarkByStory go by
				// story id alone.
				if (cursor != null && cursor.moveToFirst()) {
					return true;
				}
			}
			catch (Exception e) {
				return false;
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
				if(cursor != null)
				{
					cursor.close();
				}
			}
			return false;
		}
	}

	/**
	 * Gives the same answer as isBookmarked for the same pair of ids.
	 */
	public boolean containsText(String issueId, String storyId) {
		return isBookmarked(issueId, storyId);
	}

	/** All stories of an issue (the empty pattern matches every titled story); null when none. */
	public ArrayList<Story> getStories(String issueId) {
		return searchStories(issueId, "");
	}

	/**
	 * Same result as getIssueById, including null for an unknown id or an error.
	 */
	public Issue getIssue(String issueId) {
		return getIssueById(issueId);
	}

	/**
	 * True only when no item for the purchase's issue was stored yet.
	 */
	public boolean savePurchase(Purchase purchase) {
		return savePurchasedItem(purchase);
	}

	/**
	 * Every stored purchased item counts as pending until setPurchased deletes it by product id.
	 */
	public ArrayList<Purchase> getPendingPurchases() {
		return getPurchasedItems();
	}

	/** A purchase the server has recorded is no longer pending. */
	public boolean setPurchased(String productId) {
		return deletePurchasedItem(productId);
	}

	/** No screen chooses a download mode or quality: the whole issue (0) at normal quality (0). */
	public int getDownloadMode() {
		return 0;
	}

	public int getDownloadQuality() {
		return 0;
	}
	
	/** get Bookmark list of particular issue FROM database. */
	public ArrayList<Story> getBookmarks(String issueId) {

		synchronized (this) {

			// Unlike searchBookmarks, this also selects BOOKMARK_STORY_ORDER, so these stories
			// carry an order value.
			String queryStr = "select STORY_ID as _id , ISSUE_ID,STORY_ID,TOC_ID,THUMB,STORY_NAME,TOC_NAME,BOOKMARK_STORY_ORDER,BOOKMARK_COLOR,BOOKMARK_STORY_PDF_INDEX from BOOKMARK where ISSUE_ID=?";
			
			ArrayList<Story> alStories = null;
			Cursor c = null;
	
			try {
				
				if (!isDatabaseOpen()) 
				{
					openDatabase();
				}
				
				alStories = new ArrayList<Story>();
				
				c = database.rawQuery(queryStr, new String[] { issueId });
				
				if (c.moveToFirst()) 
				{
					do 
					{
						try 
						{
							Story vhs = new Story();
							
							vhs.setIssueId(c.getString(c.getColumnIndex("ISSUE_ID")));
							
							vhs.setId(c.getString(c.getColumnIndex("STORY_ID")));
							
							vhs.setTitle(c.getString(c.getColumnIndex("STORY_NAME")));
							
							vhs.setTocName(c.getString(c.getColumnIndex("TOC_NAME")));
							
							vhs.setTocId(c.getString(c.getColumnIndex("TOC_ID")));
							
							vhs.setColor(c.getString(c.getColumnIndex("BOOKMARK_COLOR")));
							
							vhs.setPdfIndex(c.getString(c.getColumnIndex("BOOKMARK_STORY_PDF_INDEX")));
							
							vhs.setThumb(c.getString(c.getColumnIndex("THUMB")));
							
							vhs.setOrder(c.getString(c.getColumnIndex("BOOKMARK_STORY_ORDER")));

							alStories.add(vhs);
						}
						
						catch (Exception e) {
							e.printStackTrace();
						}
						
					} while (c.moveToNext());
				}
				else
				{
					// The list made before the query is replaced with null when the issue has no
					// bookmarks, so callers get null rather than an empty list.
					alStories = null;
				}
			}
			
			catch (Exception e) {
				return null;
			}
			finally {

				if (isDatabaseOpen()) {
					this.close();
				}
				if(c != null)
				{
					c.close();
				}
			}
			return alStories;
		}
	}

	/** Delete Bookmark of particular issue from database. */
	public boolean deleteBookmarksByIssue(String issueID) {

		synchronized (this) {
			Cursor cursor = null;
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				// The count check skips the delete when nothing matches. That case and any error
				// both return false; otherwise the result is true once at least one row has been
				// removed.
				String queryStr = "select *\tfrom BOOKMARK where ISSUE_ID=?";

				cursor = database.rawQuery(queryStr, new String[] { issueID });
				int cnt = cursor.getCount();

				if (cnt < 1) {
					// There is no row with this issue id.
					cursor.close();
				}
				else {
					cursor.close();
					long l = database.delete("BOOKMARK", "ISSUE_ID"
							+ "=?", new String[] { issueID });

					if (l <= 0)
						return false;
					else
						return true;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
			}
			return false;
		}
	}

	/**
	 * This method is used to insert Section in database.
	 * 
	 * @param section	Section object.
	 * @param issueId issue id.
	 * @return boolean
	 */
	public boolean saveSection(Section section, String issueId, String sectionId,
			String sectionName) {

		synchronized (this) {
			try {
				if (!isDatabaseOpen()) {
					openDatabase();
				}

				// Create a new map of values, where column names are the keys
				ContentValues values = new ContentValues();

				values.put("SECTION_ID", section.getId());
				values.put("SECTION_NAME", section.getName());
				values.put("SECTION_ISSUE_ID", issueId);
				values.put("SECTION_DEFAULT_ISSUE", section.getDefaultIssue());
				values.put("SECTION_LANDSCAPE_VIEW", section.getLandscapeView());
				values.put("SECTION_PORTRAIT_VIEW", section.getPortraitView());
				values.put("SECTION_TITLE_COLOR", section.getTitleColor());
				values.put("SECTION_DESCRIPTION", section.getDescription());
				values.put("SECTION_DEFAULT_LANDCAPE", section.getDefaultLandscape());
				values.put("SECTION_DEFAULT_PORTRAINT", section.getDefaultPortrait());
				values.put("SECTION_PARENT", section.getParent());
				values.put("SECTION_ORDER", section.getOrder());
				values.put("SECTION_RAW_DATA", section.getRawData());
				values.put("SECTION_TYPE", section.getType());
				// The cover flag is written explicitly as 1 or 0.
				values.put("SECTION_IS_COVER_SECTION", section.isCoverSection() ? 1 : 0);
				
				
				// Insert-only, keyed by SECTION_ID: an existing section is neither updated nor
				// moved to another issue, and the method returns false.
				String queryStr = "select *\tfrom SECTION_TABLE where SECTION_ID=?";

				Cursor cursor = database.rawQuery(queryStr, new String[] { String.valueOf(section.getId()) });
				int cnt = cursor.getCount();

				if (cnt < 1) {
					cursor.close();
					return (database.insert("SECTION_TABLE", null, values) != -1);
				}
				else {
					cursor.close();
					return false;
				}
			}
			catch (Exception e) 
			{
			}
			finally {
				if (isDatabaseOpen()) {
					this.close();
				}
			}
			return false;
		}
	}
}
