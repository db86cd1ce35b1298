package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueTableOfContentsTheme;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.ReadFileCallback;
import com.melvarex.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class is in charge of helping the reader load the current issue's
 * table of contents.
 *
 * The table of contents file is parsed as JSON and the list is filled
 * with objects of type {@link IssueTableOfContentsTheme}.
 **/
public class IssueTableContentsHelper extends ContextWrapper {

    /**
     * e.g. contentId "42" with timestamp 1500 gives "42_1500.conts". getTableOfContentsTimestamp
     * parses the timestamp back from this name.
     */
    private static final String FILE_NAME_FORMAT = "%s_%d.conts";
    private static final String FILE_EXTENSION = ".conts";

    /**
     * Lazily created and not synchronized; it is bound to the GenericMagDataHolder shared
     * instance.
     */
    private static IssueTableContentsHelper issueTableContentsHelper;

    private final FileLoader fileLoader;
    /**
     * One shared list, refilled on a background thread at each load, so it should be read after
     * the callback fires.
     */
    private final List<IssueTableOfContentsTheme> issueTableOfContentsThemeList;

    /**
     * getTableOfContentsTimestamp reads this field, so it must be set before that call.
     */
    private Issue issue;

    /**
     * FileLoader keeps its callback weakly, so this field holds the running download's callback until
     * the download answers.
     */
    private FileLoader.FileLoaderCallback fileLoaderCallback;

    private IssueTableContentsHelper(Context base) {
        super(base);

        this.fileLoader = new FileLoader();
        this.issueTableOfContentsThemeList = new ArrayList<>();
    }

    public static IssueTableContentsHelper getIssueTableContentsHelper() {
        if (issueTableContentsHelper == null) {
            issueTableContentsHelper = new IssueTableContentsHelper(GenericMagDataHolder.getSharedInstance());
        }

        return issueTableContentsHelper;
    }

    public List<IssueTableOfContentsTheme> getIssueTableOfContentsThemeList() {
        return issueTableOfContentsThemeList;
    }

    public void loadTableOfContentsForContentId(String contentId, ReadFileCallback readFileCallback) {
        // if the issue's table of contents timestamp is newer than the one
        // of the file saved on device, then a new file is downloaded and used.
        issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);

        loadTableOfContents(issue, readFileCallback);
    }

    public void loadTableOfContentsForIssue(Issue issue, ReadFileCallback readFileCallback) {
        // if the issue's table of contents timestamp is newer than the one
        // of the file saved on device, then a new file is downloaded and used.
        this.issue = issue;

        loadTableOfContents(issue, readFileCallback);
    }

    private void loadTableOfContents(Issue issue, ReadFileCallback readFileCallback) {
        File currentTableOfContentsFile = getTableOfContentsFileByIssueId(issue.contentId);

        // A download happens only when the issue's timestamp is strictly newer than the one in the
        // local file name. With no local file, the local value is 0.
        if (tableOfContentsUpdateAvailable(issue)) {
            downloadTableOfContentsFile(issue, readFileCallback);
        } else {
            loadTableOfContentsFromFile(currentTableOfContentsFile, readFileCallback);
        }
    }

    private boolean tableOfContentsUpdateAvailable(Issue issue) {
        this.issue = issue;
        return issue.tableOfContentsTimestamp > getTableOfContentsTimestamp();
    }

    private void downloadTableOfContentsFile(Issue issue, ReadFileCallback readFileCallback) {
        // FileLoader chooses the saved name; onFileLoaded renames it to FILE_NAME_FORMAT.
        fileLoader.loadFileAtUrl(issue.tableOfContentsURL, AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH);

        fileLoader.setFileLoaderCallback(fileLoaderCallback = new FileLoader.FileLoaderCallback() {

            @Override
            public void onFileLoaded(String localFilePath) {
                // cleaning previous file for this issue in case there is one
                File previousFile = getTableOfContentsFileByIssueId(issue.contentId);
                // Only the first file matching this contentId is removed.
                if (previousFile != null) {
                    // at this point we delete it because the FileLoader saves the new file
                    // with a different name
                    GenericFileUtils.deleteFileIfExists(AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH, previousFile.getName());
                }

                // we need to rename the newly saved file to a more readable format
                File currentSavedFile = new File(localFilePath);

                String newFileName = String.format(
                        Locale.US,
                        FILE_NAME_FORMAT,
                        issue.contentId,
                        issue.tableOfContentsTimestamp);

                File newFile = new File(AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH, newFileName);

                // After the rename, the new timestamp is encoded in the name, so the next load
                // reads this file instead of downloading again.
                currentSavedFile.renameTo(newFile);

                loadTableOfContentsFromFile(newFile, readFileCallback);
            }

            @Override
            public void onFileLoadFailed() {
                if (readFileCallback != null) {
                    // A failed download is reported as an empty string.
                    readFileCallback.onReturnData("");
                }
            }
        });
    }

    private File getTableOfContentsFileByIssueId(String contentId) {
        // Matches "<contentId>_*.conts". Returns the first match, or null when the folder is
        // missing or nothing matches.
        File[] searchResult = new File(AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH).listFiles((dir, name) -> name.startsWith(contentId + "_") && name.endsWith(FILE_EXTENSION));

        if (searchResult != null && searchResult.length > 0) {
            return searchResult[0];
        } else {
            return null;
        }
    }

    /**
     * e.g. "42_1500.conts" for contentId "42" gives 1500. With no file it gives 0, so any positive
     * remote timestamp triggers a download.
     */
    private long getTableOfContentsTimestamp() {
        File tableOfContentsFile = getTableOfContentsFileByIssueId(issue.contentId);

        if (tableOfContentsFile == null) {
            return 0L;
        }

        // the timestamp is read back from the file name "<contentId>_<timestamp>.conts"
        return Long.parseLong(
                tableOfContentsFile
                        .getName()
                        .replace(FILE_EXTENSION, "")
                        .replace(issue.contentId + "_", ""));
    }

    private void loadTableOfContentsFromFile(File file, ReadFileCallback readFileCallback) {
        // With no file or no callback nothing is loaded, and no callback is made.
        if (file == null || readFileCallback == null) {
            return;
        }

        // this work is done in a background thread for preventing main thread from blocking
        // when parsing the json at the next stage.
        Utils.executeTask(() -> {
            String tableOfContentsDataAsString = "";
            try {
                tableOfContentsDataAsString = GenericFileUtils.readFileFromExternalStorage(file.getPath());
                JSONArray issueTableOfContentsRawData = new JSONArray(tableOfContentsDataAsString);

                // The list is cleared before it is refilled; malformed data leaves it empty.
                if (!issueTableOfContentsThemeList.isEmpty()) {
                    issueTableOfContentsThemeList.clear();
                }

                for (int i = 0; i < issueTableOfContentsRawData.length(); i++) {
                    IssueTableOfContentsTheme issueTableOfContentsTheme = new IssueTableOfContentsTheme();
                    issueTableOfContentsTheme.fillObjectFromJSON(issueTableOfContentsRawData.getJSONObject(i));

                    issueTableOfContentsThemeList.add(issueTableOfContentsTheme);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                issueTableOfContentsThemeList.clear();
                tableOfContentsDataAsString = "";
            }

            // Malformed data is reported as an empty string, like a failed download.
            String finalTableOfContentsDataAsString = tableOfContentsDataAsString;
            HandlerCompat.createAsync(Looper.getMainLooper())
                    .post(() -> readFileCallback.onReturnData(finalTableOfContentsDataAsString));
        });
    }
}
