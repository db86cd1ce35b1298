package com.melvarex.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.melvarex.model.Bookmark;
import com.melvarex.model.CorporateData;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that manages all the bookmarks
 */
public class BookmarksManager {
	
	/**
	 * getBookmarksList returns this list itself, so changes made by callers alter what is saved.
	 */
	private final List<Bookmark> bookmarksList;
	
	private static BookmarksManager bookmarksManager = null;
	
	/**
	 * Default constructor (singleton) that initializes a list of bookmarks
	 */
	private BookmarksManager() {
		bookmarksList = new ArrayList<>();
	}
	
	/**
	 * Retrieves the instance of this class
	 * @return the shared instance of BookmarksManager
	 */
	public static BookmarksManager getBookmarksManager() {
		if(bookmarksManager == null) {
			bookmarksManager = new BookmarksManager();
		}
		return bookmarksManager;
	}
	
	/**
	 * Loads bookmarks stored in internal storage
	 * @param context Activity context
	 * @param executeOnCompletion Runnable that is executed when the loading is completed
	 */
	public void loadBookmarksFromStorage(final Context context, final Runnable executeOnCompletion) {
		GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(context, getBookmarksFileName(), data -> {
			try {
				// Empty or "null" data returns without running executeOnCompletion and leaves the
				// current list unchanged. A JSONArray parse failure likewise skips it.
				if(Utils.isEmptyString(data)) {
					return;
				}
				
				fillBookmarksListFromJSON(new JSONArray(data));
				if(executeOnCompletion != null) {
					executeOnCompletion.run();
				}
			} catch (JSONException e) {
				AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
			}
		});
	}
	
	/**
	 * Formats and gets the name of the bookmarks data file
	 * @return bookmarks data file name
	 */
	private String getBookmarksFileName() {
		SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
		CorporateData corporateData = secureDataHandler.getCorporateData();
		CorporateData.CorporateAccount corporateAccount = corporateData.getSignedInCorporateAccount();
		
		// When session protection is on, each signed-in account gets its own file. The login is
		// lowercased first, so case variants share one file. Load and save both use this name, so
		// a sign-in change between them switches the file.
		if(!corporateData.isSessionProtectionEnabled() || !corporateAccount.isAccountSignedIn()) {
			return "bookmarks";
		} else {
			return String.format("bookmarks_%s", Utils.md5(corporateAccount.getCorporateLogin().toLowerCase()));
		}
	}
	
	/**
	 * Gets a list of bookmarks associated to a specific contentId
	 * @param contentId contentId to search for
	 * @return list of bookmarks
	 */
	public List<Bookmark> getBookmarksListForContentId(String contentId) {
		// Returns a new list. TextUtils.equals lets a null contentId match bookmarks whose
		// contentId is null.
		List<Bookmark> temporaryBookmarkList = new ArrayList<>();
		for(Bookmark bookmark: bookmarksList) {
			if(TextUtils.equals(contentId, bookmark.contentId)) {
				temporaryBookmarkList.add(bookmark);
			}
		}
		
		return temporaryBookmarkList;
	}
	
	/**
	 * Removes a list of bookmarks associated to a specific contentId
	 * @param contentId contentId to search for
	 * @return true if at least one bookmark was removed
	 */
	public boolean removeBookmarksForContentId(String contentId) {
		boolean wasBookmarkRemoved = false;
		// Removing through the iterator avoids ConcurrentModificationException while looping.
		Iterator<Bookmark> bookmarkIterator = bookmarksList.iterator();
		while (bookmarkIterator.hasNext()) {
			Bookmark bookmark = bookmarkIterator.next();
			if(TextUtils.equals(contentId, bookmark.contentId)) {
				bookmarkIterator.remove();
				wasBookmarkRemoved = true;
			}
		}
		
		return wasBookmarkRemoved;
	}
	
	/**
	 * Gets all bookmarks managed by the manager
	 * @return bookmarks list
	 */
	public List<Bookmark> getBookmarksList() {
		return bookmarksList;
	}
	
	/**
	 * Adds a bookmark to the manager
	 * @param bookmark Bookmark object to add
	 */
	public void addBookmark(Bookmark bookmark) {
		bookmarksList.add(bookmark);
	}
	
	/**
	 * Removes a bookmark at the specified position from the manager
	 * @param position Position of the bookmark to remove from the list
	 */
	public void removeBookmarkAtPosition(int position) {
		// Position is in the current order: sorted by contentId after loading, with later
		// additions at the end.
		bookmarksList.remove(position);
	}
	
	/**
	 * Removes all bookmarks from the manager
	 */
	public void clearAllBookmarks() {
		if(!bookmarksList.isEmpty()) {
			bookmarksList.clear();
		}
	}
	
	/**
	 * Fills bookmarks list with bookmark data contained in JSONArray
	 * @param bookmarksArray JSONArray which contains bookmark data
	 */
	private void fillBookmarksListFromJSON(JSONArray bookmarksArray) {
		// Replaces the whole list. If an element fails mid-array, the bookmarks parsed before it
		// stay, unsorted, and the error is reported.
		if(!bookmarksList.isEmpty()) {
			bookmarksList.clear();
		}
		try {
			for(int i = 0; i < bookmarksArray.length(); i++) {
				JSONObject issueObject = bookmarksArray.getJSONObject(i);
				Bookmark tempBookmark = new Bookmark();
				tempBookmark.fillObjectFromJSON(issueObject);
				bookmarksList.add(tempBookmark);
			}
			
			// We sort the list
			Collections.sort(bookmarksList, (bookmark1, bookmark2) -> bookmark1.contentId.compareTo(bookmark2.contentId));
			
		} catch (JSONException e) {
			AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
		}
	}
	
	/**
	 * Asynchronously stores bookmarks to internal storage as a JSONArray that includes all bookmarks
	 * @param context Application context
	 */
	public void saveBookmarksData(Context context) {
		// The JSON string is built now, on the calling thread, so changes made afterwards are not
		// in this save.
		GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(context, getBookmarksFileName(), storeBookmarksListToJSONObject().toString(), null);
	}
	
	/**
	 * Stores bookmarks to a JSONArray that includes all bookmarks
	 */
	private JSONArray storeBookmarksListToJSONObject() {
		JSONArray jsonBookmarksArray = new JSONArray();
		for(Bookmark bookmark: bookmarksList) {
			jsonBookmarksArray.put(bookmark.parseToJSON());
		}
		return jsonBookmarksArray;
	}
}
