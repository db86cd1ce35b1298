/*
 * Holds the reader's launch options, unpacked from a Bundle. parseParametersFromBundle fills every
 * field from fixed string keys. It maps the orientation from a one-letter code to a
 * ReaderOrientation. The fields are package-private and read directly by same-package code.
 */
package com.melvarex.reader;

import android.os.Bundle;
import android.text.TextUtils;

import com.melvarex.actions.ReadIssueAction;
import com.melvarex.viewer.controller.ReaderDataHolder;

public class DocumentParams
{
    String issueContentId;
    String idForPublisher;
    String issuePrice;
    String pdfDecryptionKey;
    ReadIssueAction.IssuePlayMode issuePlayMode;
    ReaderDataHolder.ReaderOrientation readerOrientation;
    boolean isSearchEnabled;
    boolean documentHasIndexes;
    boolean hasTableOfContents;
    boolean reflowAvailable;

    /**
     * Missing boolean keys read as false and missing string keys as null. PLAY_MODE must be
     * present and exactly match a constant name, or Enum.valueOf throws.
     */
    void parseParametersFromBundle(Bundle parameters)
    {
        issueContentId = parameters.getString("contentId");
        idForPublisher = parameters.getString("ID_FOR_PUBLISHER");
        issuePlayMode = ReadIssueAction.IssuePlayMode.valueOf(parameters.getString("PLAY_MODE"));
        isSearchEnabled = parameters.getBoolean("SEARCH_ENABLED");
        issuePrice = parameters.getString("ISSUE_PRICE");
        pdfDecryptionKey = parameters.getString("PDF_DECRYPTION_KEY");
        documentHasIndexes = parameters.getBoolean("HAS_INDEXES");
        hasTableOfContents = parameters.getBoolean("HAS_TABLE_OF_CONTENTS");
        reflowAvailable = parameters.getBoolean("HAS_REFLOW");
        readerOrientation = parseReaderOrientationProperty(parameters.getString("readerOrientation"));
    }

    private ReaderDataHolder.ReaderOrientation parseReaderOrientationProperty(String orientation)
    {
        ReaderDataHolder.ReaderOrientation readerOrientation;
        // TextUtils.equals accepts null, so null or any other code falls through to ALL_AVAILABLE.
        // For example, "L" gives LANDSCAPE_ONLY but "l" gives ALL_AVAILABLE.
        if (TextUtils.equals(orientation, "L"))
            readerOrientation = ReaderDataHolder.ReaderOrientation.LANDSCAPE_ONLY;
        else if (TextUtils.equals(orientation, "P"))
            readerOrientation = ReaderDataHolder.ReaderOrientation.PORTRAIT_ONLY;
        else
            readerOrientation = ReaderDataHolder.ReaderOrientation.ALL_AVAILABLE;

        return readerOrientation;
    }
}
