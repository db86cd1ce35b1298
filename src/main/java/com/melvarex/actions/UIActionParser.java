package com.melvarex.actions;

public class UIActionParser 
{
	public static UIAction parseUIAction(String string)
	{
        string = string.replace("mozzo://", "");
	
		// Matching uses contains, so the order of these tests decides the result when one type
		// name is a substring of another or the string holds several names. Moving a test can
		// change which type is returned.
		if(string.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION)))
		{
			// These types are built without parameters, so anything after their name, such as a
			// rubricId, is discarded here.
			return new UIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION);
		}
        else if (string.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION)))
        {
            return new UIAction(UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION);
        }
        else if (string.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_CORPORATE_SIGN_IN)))
        {
            return generateActionWithParams(string, UIAction.UIActionType.OPEN_CORPORATE_SIGN_IN);
        }
		else if(string.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_SEARCH_VIEW)))
		{
			return new UIAction(UIAction.UIActionType.OPEN_SEARCH_VIEW);
		}
        else if(string.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_WEB_PAGE_EXTERNALLY)))
        {
        	return generateActionWithParams(string, UIAction.UIActionType.OPEN_WEB_PAGE_EXTERNALLY);
        }
        else if(string.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY)))
        {
            return generateActionWithParams(string, UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY);
        }
        else if(string.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_SETTINGS_VIEW)))
        {
            return new UIAction(UIAction.UIActionType.OPEN_SETTINGS_VIEW);
        }
        else if(string.contains(UIAction.UIActionType.getName(UIAction.UIActionType.CONTACT_SUPPORT)))
        {
            return generateActionWithParams(string, UIAction.UIActionType.CONTACT_SUPPORT);
        }
        else if(string.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_CREDITS_VIEW)))
        {
            return new UIAction(UIAction.UIActionType.OPEN_CREDITS_VIEW);
        }
        else if(string.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_ISSUE_VIEW)))
        {
            return generateActionWithParams(string, UIAction.UIActionType.OPEN_ISSUE_VIEW);
        }
        else if(string.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_WEB_ARTICLE)))
        {
            return generateActionWithParams(string, UIAction.UIActionType.OPEN_WEB_ARTICLE);
        }
        else if(string.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_BOOKMARKS_VIEW)))
        {
            return new UIAction(UIAction.UIActionType.OPEN_BOOKMARKS_VIEW);
        }
        else if(string.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_APPLICATION)))
        {
            return generateActionWithParams(string, UIAction.UIActionType.OPEN_APPLICATION);
        }
        else if(string.contains(UIAction.UIActionType.getName(UIAction.UIActionType.RESTORE_PURCHASES)))
        {
            return new UIAction(UIAction.UIActionType.RESTORE_PURCHASES);
        }
        else if(string.contains(UIAction.UIActionType.getName(UIAction.UIActionType.SEND_MAIL)))
        {
            return generateActionWithParams(string, UIAction.UIActionType.SEND_MAIL);
        }
        else if(string.contains(UIAction.UIActionType.getName(UIAction.UIActionType.RESET_DATA)))
        {
            return new UIAction(UIAction.UIActionType.RESET_DATA);
        }
        else if(string.contains(UIAction.UIActionType.getName(UIAction.UIActionType.PURCHASE_ARTICLE)))
        {
            return generateActionWithParams(string, UIAction.UIActionType.PURCHASE_ARTICLE);
        }
        else if(string.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_AUDIO_PLAYER)))
        {
            return generateActionWithParams(string, UIAction.UIActionType.OPEN_AUDIO_PLAYER);
        }
        else
		{
			// NONE is returned for anything unrecognised, including an empty string, so the caller
			// never receives null.
			return new UIAction(UIAction.UIActionType.NONE);
		}
	}

    /**
     * Creates the action and fills its parameters from the same string that matched the type.
     */
    private static UIAction generateActionWithParams(String string, UIAction.UIActionType uiActionType) {
        UIAction uiAction = new UIAction(uiActionType);
        addActionParameters(string, uiActionType, uiAction);
        return uiAction;
    }

    /**
     * Every occurrence of the type name is removed, then the remainder is split on the literal
     * "||". For example, "identifier=rvfSearch||title=News" gives action_identifier "rvfSearch"
     * and title "News". Segments with no known prefix, such as an empty leading one, are skipped.
     */
    private static void addActionParameters(String string, UIAction.UIActionType uiActionType, UIAction uiAction) {
        string = string.replace(UIAction.UIActionType.getName(uiActionType), "");
        String[] parameters = string.split("\\|\\|");
        for (String param : parameters) {
            // Several prefixes are stored under a different key than their text: "identifier="
            // becomes action_identifier, "url=" becomes action_url and "storeUrl=" becomes
            // action_store_url. These renamed keys are the ones UIActionManager reads.
            if (param.startsWith("identifier=")) {
                uiAction.addParameter("action_identifier", param.substring("identifier=".length()));
            } else if (param.startsWith("url=")) {
                uiAction.addParameter("action_url", param.substring("url=".length()));
            } else if (param.startsWith("storeUrl=")) {
                uiAction.addParameter("action_store_url", param.substring("storeUrl=".length()));
            } else if (param.startsWith("contentId=")) {
                uiAction.addParameter("contentId", param.substring("contentId=".length()));
            } else if (param.startsWith("rubricId=")) {
                uiAction.addParameter("rubricId", param.substring("rubricId=".length()));
            } else if (param.startsWith("productId=")) {
                uiAction.addParameter("productId", param.substring("productId=".length()));
            } else if (param.startsWith("articleId=")) {
                uiAction.addParameter("articleId", param.substring("articleId=".length()));
            } else if (param.startsWith("feedUrl=")) {
                uiAction.addParameter("feedUrl", param.substring("feedUrl=".length()));
            } else if (param.startsWith("articleUrl=")) {
                uiAction.addParameter("articleUrl", param.substring("articleUrl=".length()));
            } else if (param.startsWith("title=")) {
                // If the same prefix occurs in more than one segment, addParameter is called once
                // per occurrence, so the result depends on how UIAction keeps repeated keys.
                uiAction.addParameter("title", param.substring("title=".length()));
            } else if (param.startsWith("to=")) {
                uiAction.addParameter("to", param.substring("to=".length()));
            }
        }
    }
}
