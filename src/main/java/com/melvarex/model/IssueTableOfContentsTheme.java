/*
 * Holds one category of a table of contents and its article entries, filled from and written to
 * JSON under "category" and "articles". ArticleEntry does the same for a single title, description
 * and page. Themes compare equal by title alone; entries compare by title and description,
 * ignoring the page.
 */
package com.melvarex.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueTableOfContentsTheme implements JSONParcelable {
  private static final String CATEGORY = "category";
  private static final String ARTICLES = "articles";
  private static final String DESCRIPTION = "description";
  private static final String PAGE = "page";

  public String themeTitle;
  private final List<ArticleEntry> articlesList = new ArrayList<>();

  public List<ArticleEntry> getArticlesList() {
    return this.articlesList;
  }

  /**
   * The theme whose category is exactly "default" counts as the default theme.
   */
  public boolean isDefaultTheme() {
    return TextUtils.equals(themeTitle, "default");
  }

  @Override
  public void fillObjectFromJSON(JSONObject contentThemeJSONObject) throws JSONException {
    // A missing category gives "", which is not the default theme.
    this.themeTitle = contentThemeJSONObject.optString(CATEGORY);

    // The article list is replaced only when "articles" is present and non-null; otherwise earlier
    // entries remain.
    if (contentThemeJSONObject.has(ARTICLES)
        && !contentThemeJSONObject.isNull(ARTICLES)) {
      final JSONArray articlesJSONArray = contentThemeJSONObject.getJSONArray(ARTICLES);
      if (!articlesList.isEmpty()) {
        articlesList.clear();
      }
      for (int i = 0; i < articlesJSONArray.length(); i++) {
        final ArticleEntry articleEntry = new ArticleEntry();
        articleEntry.fillObjectFromJSON(articlesJSONArray.getJSONObject(i));
        articlesList.add(articleEntry);
      }
    }

  }

  @Override
  public JSONObject parseToJSON() {
    final JSONObject contentThemeJSONObject = new JSONObject();
    try {
      contentThemeJSONObject.put(CATEGORY, this.themeTitle);
      // An empty list omits "articles", so reloading into a fresh object gives an empty list
      // again.
      if (!this.articlesList.isEmpty()) {
        final JSONArray articlesJSONArray = new JSONArray();
        for (ArticleEntry articleEntry : this.articlesList) {
          articlesJSONArray.put(articleEntry.parseToJSON());
        }
        contentThemeJSONObject.put(ARTICLES, articlesJSONArray);
      }
    } catch (JSONException e) {
      // Returns null on failure, so callers must handle a missing result.
      e.printStackTrace();
      return null;
    }

    return contentThemeJSONObject;
  }

  @Override
  public boolean equals(Object contentsThemeObject) {
    if (getClass() != contentsThemeObject.getClass()) {
      return false;
    }

    return TextUtils.equals(((IssueTableOfContentsTheme) contentsThemeObject).themeTitle, this.themeTitle);
  }

  public static class ArticleEntry implements JSONParcelable {

    public String title;
    public String description;
    public int page;

    @Override
    public void fillObjectFromJSON(JSONObject articleEntryJSONObject) {
      this.title = articleEntryJSONObject.optString("title");
      this.description = articleEntryJSONObject.optString(DESCRIPTION);
      // A missing page gives 0.
      this.page = articleEntryJSONObject.optInt(PAGE);
    }

    @Override
    public JSONObject parseToJSON() {
      final JSONObject articleEntryJSONObject = new JSONObject();
      try {
        articleEntryJSONObject.put("title", this.title);
        articleEntryJSONObject.put(DESCRIPTION, this.description);
        articleEntryJSONObject.put(PAGE, this.page);
      } catch (JSONException e) {
        e.printStackTrace();
        return null;
      }

      return articleEntryJSONObject;
    }

    /**
     * Two entries on different pages with the same title and description are equal.
     */
    @Override
    public boolean equals(Object tableEntryObject) {
      if (getClass() != tableEntryObject.getClass()) {
        return false;
      }

      final ArticleEntry tableEntry = ((ArticleEntry) tableEntryObject);
      return TextUtils.equals(tableEntry.title, this.title) && TextUtils.equals(tableEntry.description, description);
    }
  }
}
