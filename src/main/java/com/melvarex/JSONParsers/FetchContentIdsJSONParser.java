package com.melvarex.JSONParsers;

import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.model.IssueRubric;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each top-level key of the input is a rubric id, and its value is an array of content ids that
 * get attached to that rubric.
 */
public class FetchContentIdsJSONParser {

    /**
     * Parse the JSON and attach the listed content ids to their rubrics.
     *
     * @param fetchContentIdsData The JSON to parse
     */
    public static void parseJson(JSONObject fetchContentIdsData) throws JSONException {
        GenericMagDataHolder localInstance = GenericMagDataHolder.getSharedInstance();

        if (fetchContentIdsData.names() == null) { // No rubric in the JSON, nothing to do.
            return;
        }
        for (int i = 0; i < fetchContentIdsData.names().length(); i++) {
            String rubricId = fetchContentIdsData.names().getString(i);
            IssueRubric rubric = localInstance.getRubricById(rubricId);
            JSONArray contentIds = fetchContentIdsData.getJSONArray(rubricId);
            for (int j = 0; j < contentIds.length(); j++) {
                // Ids are appended in array order, and any duplicates are passed on as they
                // appear.
                rubric.addRelatedContentId(contentIds.getString(j));
            }
        }
    }
}
