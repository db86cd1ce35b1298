package com.melvarex.viewer.utils;

import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.model.Enrichment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The enrichment json file parser
 */
public class EnrichmentJSONParser {
	
	/**
	 * Principal routine for Json parsing.Here we collect all fields 
	 * at their coordinate defined in the Json file and construct 
	 * our data object
	 * @param jsonObject the input json data
	 */
	public static void parseJson(final JSONObject jsonObject) {
		
		final ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
		
		try {
			// A missing "Pages" array or any malformed entry throws and ends the whole parse.
			// Pages stored before the failure are kept.
			final JSONArray arrayObject = jsonObject.getJSONArray("Pages");
			
			for (int j=0; j<arrayObject.length(); j++) {
				final JSONObject obj = arrayObject.getJSONObject(j);
				
				//Pages without enrichments are skipped
				if (!obj.has("Enrichments") || obj.isNull("Enrichments")) {
					continue;
				}
				
				// JSON page numbers start at 1 while storage indexes start at 0, so "Page": 1 is
				// stored at index 0.
				final int pdfPageNumber = obj.getInt("Page") -1;
				final JSONArray enrichmentsObject = obj.getJSONArray("Enrichments");
				final DocumentPage docPage = new DocumentPage();
				
				for (int i=0; i<enrichmentsObject.length(); i++) {
					final Enrichment enrichment = new Enrichment();
					final JSONObject enrichmentObj = enrichmentsObject.getJSONObject(i); 		
					
					enrichment.fillObjectFromJSON(enrichmentObj);
					docPage.addAnEnrichmentToList(enrichment);
				}
				
				// Pages without enrichments never get a DocumentPage.
				readerDataHolder.addDocumentPageAtIndex(docPage, pdfPageNumber);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
