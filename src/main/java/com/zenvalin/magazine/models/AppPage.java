package com.zenvalin.magazine.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of the app data ("pages"), shown by AppMessageActivity when its trigger fires.
 */
public class AppPage {

    private final String pageId;
    private final int pageTrigger;
    private final String title;
    private final String content;

    /**
     * Cleared once the page has been shown.
     */
    private boolean isNeedDisplay = true;

    /**
     * Throws when "id" or "trigger" is missing, so AppPageManager skips the page.
     */
    public AppPage(JSONObject json) throws JSONException {
        pageId = json.getString("id");
        pageTrigger = json.getInt("trigger");
        title = json.optString("title");
        content = json.optString("content");
    }

    public String getPageId() {
        return pageId;
    }

    public int getPageTrigger() {
        return pageTrigger;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The page body as HTML.
     */
    public String getContent() {
        return content;
    }

    public boolean isNeedDisplay() {
        return isNeedDisplay;
    }

    public void setNeedDisplay(boolean needDisplay) {
        isNeedDisplay = needDisplay;
    }
}
