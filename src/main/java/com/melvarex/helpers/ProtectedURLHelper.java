package com.melvarex.helpers;

import android.net.Uri;

import com.melvarex.model.AppParameters;
import com.melvarex.model.ProtectionAlgoType;
import com.melvarex.utils.Utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * Appends token, sign, timestamp and login query parameters to a URL when a protection algorithm
 * applies and the user is connected to an editor.
 */
public class ProtectedURLHelper
{
	/**
	 * Encapsulates the protection logic to be applied to URLs
	 * @param webLink {@link String} representing the web link that is to be protected through any of
	 * the available algorithms in {@link ProtectionAlgoType}
	 * @param protectionAlgoType instance of {@link ProtectionAlgoType} enum to be used in the
	 * link protection
	 * @return protected {@link String} url if all the requirements are met for the algorithm to work,
	 * or the initial url if not
	 * */
	public static String buildProtectedWebLink(String webLink, ProtectionAlgoType protectionAlgoType)
	{
		return buildProtectedUrl(webLink, protectionAlgoType, (timestamp, login) -> (getTokenForWebLink(timestamp, login, AppParameters.APP_ID)));
	}

	/**
	 * Encapsulates the protection logic to be applied to URLs belonging to RSS content
	 * @param rssArticleUrl {@link String} representing the RSS article URL that is to be protected through any of
	 * the available algorithms in {@link ProtectionAlgoType}
	 * @param itemId unique identifier of the rss article to which the <code>rssArticleUrl</code> belongs
	 * @param protectionAlgoType instance of {@link ProtectionAlgoType} enum to be used in the
	 * link protection
	 * @return protected {@link String} url if all the requirements are met for the algorithm to work,
	 * or the initial url if not
	 * */
	public static String buildRssArticleProtectedUrl(String rssArticleUrl, String itemId, ProtectionAlgoType protectionAlgoType)
	{
		// The enum ordinal is passed as the index, so the order of ProtectionAlgoType must match
		// what the native code expects.
		return buildProtectedUrl(rssArticleUrl, protectionAlgoType, (timestamp, login) -> getTokenForRSSWithIndex(timestamp, login, itemId, AppParameters.APP_ID, protectionAlgoType.ordinal()));
	}

	/**
	 * Native method that gets the corresponding shared secret according to the selected index in the <code>ProtectionAlgoType</code>
	 * enum
	 * @param index index of the enum ProtectionAlgoType
	 * @return {@link String} with the shared secret to be used in the algorithm
	 * */
	private static native String getProtectionAlgorithmSecretByIndex(int index);

	/**
	 * Method to get a {@link String} containing the corresponding shared secret according to the
	 * received {@link ProtectionAlgoType} instance
	 * @param protectionAlgoType instance of {@link ProtectionAlgoType} whose secret is to be retrieved
	 * @return {@link String} with the shared secret that corresponds to the protectionAlgoType given value
	 * */
	public static String getProtectionAlgorithmSecret(ProtectionAlgoType protectionAlgoType)
	{
		// Reordering ProtectionAlgoType changes which secret each constant gets.
		return getProtectionAlgorithmSecretByIndex(protectionAlgoType.ordinal());
	}

	// Native calls to build protected URL's
	private static native String getTokenForWebLink(String timestamp, String login, String appId);
	private static native String getTokenForRSSWithIndex(String timestamp, String login, String itemId, String appID, int index);

	// Private functional interface to help differentiate the way the URL tokens are built, while
	// leaving the URL decoration in the same place
	private interface TokenResolver
	{
		String resolveToken(String timeStamp, String loginEncrypted);
	}

	private static String buildProtectedUrl(String originalUrl, ProtectionAlgoType protectionAlgoType, TokenResolver tokenResolver)
	{
		// NONE, or no editor connection, returns the URL unchanged.
		if (protectionAlgoType == ProtectionAlgoType.NONE)
			return originalUrl;

		SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();

		if(!secureDataHandler.getActiveEditorSubscription().isConnectedToEditor())
			return originalUrl;

		// Milliseconds since the epoch; the same string goes into the token input and the
		// timestamp parameter.
		String timestamp = Long.toString(System.currentTimeMillis());

		String loginEncrypted = secureDataHandler.getActiveEditorSubscription().getEditorSubscriptionLogin();

		// The token is the SHA-1 of the native result; sign is the HMAC of that token keyed by the
		// algorithm secret.
		String token = Utils.sha1(tokenResolver.resolveToken(timestamp, loginEncrypted));

		// If the HMAC fails, sign stays empty and the URL is still built.
		String sign = "";

		try
		{
			sign = Utils.HMAC(token, getProtectionAlgorithmSecret(protectionAlgoType));
		}
		catch (NoSuchAlgorithmException | InvalidKeyException e)
		{
			e.printStackTrace();
		}

		// Build URL links set
		return Uri.parse(originalUrl).buildUpon()
				.appendQueryParameter("token", token)
				.appendQueryParameter("sign", sign)
				.appendQueryParameter("timestamp", timestamp)
				.appendQueryParameter("login", loginEncrypted)
				.build()
				.toString();
	}

	public interface ProtectedURLResolver
	{
		String resolveProtectedUrl();
	}
}
