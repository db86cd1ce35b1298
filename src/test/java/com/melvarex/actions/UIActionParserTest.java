package com.melvarex.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UIActionParserTest {

    @Test
    public void parsesTypeAndParametersOfAServerAction() {
        // Each pair follows a ||, so contentId=42 reads back as 42 and title=Hiver as Hiver.
        UIAction action = UIActionParser.parseUIAction("mozzo://open_issue_details_view?||contentId=42||title=Hiver");
        assertEquals(UIAction.UIActionType.OPEN_ISSUE_VIEW, action.getActionType());
        assertEquals("42", action.getParameterValue("contentId"));
        assertEquals("Hiver", action.getParameterValue("title"));
        // A value may hold its own key, as a link's query can.
        assertEquals("https://example.org/login?return_url=/home", UIActionParser.parseUIAction(
                "mozzo://open_webview_inside?||url=https://example.org/login?return_url=/home").getParameterValue("action_url"));
    }

    @Test
    public void actionsWithoutParametersDropWhatFollowsAndUnknownOnesAreNone() {
        UIAction action = UIActionParser.parseUIAction("open_store_subscriptions_view||contentId=42");
        assertEquals(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION, action.getActionType());
        assertNull(action.getParameterValue("contentId"));
        // An unknown name yields the NONE type rather than null.
        assertEquals(UIAction.UIActionType.NONE, UIActionParser.parseUIAction("mozzo://unknown").getActionType());
    }
}
