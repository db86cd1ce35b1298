package com.melvarex.helpers;

import android.os.CountDownTimer;
import android.text.TextUtils;

import com.melvarex.lemondedumulticoque.GenericMagDataHolder;
import com.melvarex.model.Preview;
import com.melvarex.utils.GenericFileUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for managing and handling user previews
 * */
public class PreviewManager
{
	/**
	 * Singleton that keeps previews in memory and persists them as encrypted JSON under
	 * PREVIEWS_FILE_NAME.
	 */
	public static final String PREVIEWS_LIST = "previewsList";

	private static PreviewManager previewManager;

	public static final String PREVIEWS_FILE_NAME = "previews";

	private static final long UPDATE_PERIOD = 1000;

	private final GenericMagDataHolder genericMagDataHolder;

	private CountDownTimer countDownTimer;

	// Containers for previews
	private final List<Preview> previewsList;
	/**
	 * Kept from the loaded file, so a save writes back any other keys it held along with the list.
	 */
	private JSONObject rootJSONObject;

	public static PreviewManager getPreviewManager()
	{
		if (previewManager == null)
			previewManager = new PreviewManager();

		return previewManager;
	}

	private PreviewManager()
	{
		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

		previewsList = new ArrayList<>();
		rootJSONObject = new JSONObject();
	}

	/**
	 * Reads an encrypted file with the data corresponding to the user previews
	 * Once the operation is over, the given executable is run
	 * @param executeOnCompletion action to be performed once the data is
	 *                            retrieved from the disk
	 * */
	public void loadData(Runnable executeOnCompletion)
	{
		GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(genericMagDataHolder, PREVIEWS_FILE_NAME, plainTextData ->
		{
			try
			{
				// The root is replaced only if parsing succeeds; the completion action runs either
				// way.
				fillPreviewsMapFromJSON(rootJSONObject = new JSONObject(plainTextData));
			}
			catch (JSONException e) { e.printStackTrace(); }

			executeOnCompletion.run();
		});
	}

	private void fillPreviewsMapFromJSON(JSONObject rootJSONObject)
	{
		// The list is rebuilt from the file, dropping entries held only in memory.
		if (!previewsList.isEmpty())
			previewsList.clear();

		try
		{
			JSONArray previewsArray = rootJSONObject.getJSONArray(PreviewManager.PREVIEWS_LIST);

			for(int i=0; i < previewsArray.length(); i++)
			{
				JSONObject currentJSONObject = previewsArray.getJSONObject(i);

				Preview preview = new Preview();
				preview.fillObjectFromJSON(currentJSONObject);

				// The initial duration comes from the current issue, not from the file.
				preview.initialPreviewDuration = genericMagDataHolder.getIssueByContentId(preview.contentId).getPreviewDurationInSeconds();

				previewsList.add(preview);
			}
		}
		catch(JSONException e) { e.printStackTrace(); }
	}

	public boolean previewSessionNotStartedYetForContentId(String contentId)
	{
		int previewDuration = genericMagDataHolder.getIssueByContentId(contentId).getPreviewDurationInSeconds();

		// Content with a zero preview duration never counts as not started.
		if (previewDuration == 0)
			return false;

		Preview preview = getPreviewForContentId(contentId);

		return preview.spentPreviewDuration <= 0;
	}

	/**
	 * Constructs a primitive integer array containing the received duration
	 * formated in both minutes and seconds. The minutes are contained in the
	 * first position of the array, while the seconds are located in the
	 * second one
	 *
	 * @return an {@code int[]} with the duration of a preview in minutes and seconds
	 * */
	public int[] getDurationInMinutesAndSeconds(int durationInSeconds)
	{
		// For example 125 seconds gives {2, 5}; a negative input gives negative parts.
		int minutes = durationInSeconds / 60;
		int seconds = durationInSeconds % 60;

		return new int[] { minutes, seconds };
	}


	public Preview getPreviewForContentId(String contentId)
	{
		for(Preview preview : previewsList)
		{
			if (TextUtils.equals(preview.contentId, contentId))
				return preview;
		}

		// An unknown id gets a new Preview that is not in the list, so changes to it are never
		// saved.
		return new Preview();
	}

	public void addPreviewForContentId(String contentId, int previewTimeSpan)
	{
		Preview preview = new Preview(contentId, previewTimeSpan);

		if (!previewsList.contains(preview))
		{
			previewsList.add(preview);
		}
	}

	public void startPreviewForContentId(String contentId, Runnable onFinishedAction)
	{
		final Preview preview = previewManager.getPreviewForContentId(contentId);

		// Remaining seconds, e.g. 300 initial minus 120 spent gives 180, so the timer runs 180000
		// ms.
		long timeSpanInSeconds = preview.initialPreviewDuration - preview.spentPreviewDuration;

		countDownTimer = new CountDownTimer(timeSpanInSeconds*1000, UPDATE_PERIOD)
		{
			@Override
			public void onFinish()
			{
				preview.spentPreviewDuration = preview.initialPreviewDuration;

				if(onFinishedAction != null)
					onFinishedAction.run();
			}

			@Override
			public void onTick(long l)
			{
				// Integer division truncates, e.g. 179400 ms left gives 179, so spent becomes 121
				// of 300.
				preview.spentPreviewDuration = preview.initialPreviewDuration - (l / 1000);
			}
		};

		countDownTimer.start();
	}

	public void pausePreview()
	{
		// The saved data holds the progress of the last tick; saving is asynchronous.
		previewManager.savePreviewsData();

		if (countDownTimer != null)
			countDownTimer.cancel();
	}

	public void removePreviewForContentId(String contentId)
	{
		Iterator<Preview> previewIterator = previewsList.iterator();

		while(previewIterator.hasNext())
		{
			Preview currentPreview = previewIterator.next();

			if (TextUtils.equals(currentPreview.contentId, contentId))
			{
				previewIterator.remove();

				// If the list is modified, we must save the data once again
				savePreviewsData();

				// Only the first match is removed, and data is saved only when something was
				// removed.
				break;
			}
		}
	}

	public void savePreviewsData()
	{
		GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(genericMagDataHolder, PREVIEWS_FILE_NAME, storePreviewsListToJSONObject().toString(), null);
	}

	private JSONObject storePreviewsListToJSONObject()
	{
		try
		{
			JSONArray previewsArray = new JSONArray();

			for (Preview currentPreview : previewsList)
			{
				JSONObject previewJSONObject = currentPreview.parseToJSON();
				previewsArray.put(previewJSONObject);
			}

			rootJSONObject.put(PREVIEWS_LIST, previewsArray);

			return rootJSONObject;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return null;
	}
}
