/*
 * Holds one startup notification message as read from JSON by Gson. Each field is marked @Expose
 * and bound to a JSON key with @SerializedName, so a Gson instance that only serializes exposed
 * fields still maps all of them. The date-times are kept as raw strings and showOnce as an int,
 * and nothing here parses or validates them. toString builds a multi-line text summary of most
 * fields.
 */
package com.telvator.bfglib;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class bfgStartupNotificationParams {
    /**
     * Stays 0 when the JSON has no "messageId", since Gson leaves an absent primitive field at its
     * default.
     */
    @Expose
    @SerializedName("messageId")
    private int messageId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("cancelButtonTitle")
    private String cancelButtonTitle;

    @Expose
    @SerializedName("otherButtonTitle")
    private String otherButtonTitle;

    /**
     * Stored as given; no check is made here that it is a well-formed link or that it matches
     * otherButtonLinkType.
     */
    @Expose
    @SerializedName("otherButtonLink")
    private String otherButtonLink;

    @Expose
    @SerializedName("otherButtonLinkType")
    private String otherButtonLinkType;

    /**
     * Kept verbatim as strings, so any format and time-zone handling happens wherever these are
     * compared, not here.
     */
    @Expose
    @SerializedName("startDateTime")
    private String startDateTime;

    @Expose
    @SerializedName("endDateTime")
    private String endDateTime;

    @Expose
    @SerializedName("lastModifiedDateTime")
    private String lastModifiedDateTime;

    @Expose
    @SerializedName("language")
    private String language;

    /**
     * An int rather than a boolean; an absent key leaves 0, and this class gives the other values
     * no meaning.
     */
    @Expose
    @SerializedName("showOnce")
    private int showOnce;

    public int getMessageId() {
        return messageId;
    }

    // does not change messageId; it is only filled in by deserialization
    public void setMessageId(int messageId) {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCancelButtonTitle() {
        return cancelButtonTitle;
    }

    public void setCancelButtonTitle(String cancelButtonTitle) {
        this.cancelButtonTitle = cancelButtonTitle;
    }

    public String getOtherButtonTitle() {
        return otherButtonTitle;
    }

    public void setOtherButtonTitle(String otherButtonTitle) {
        this.otherButtonTitle = otherButtonTitle;
    }

    public String getOtherButtonLink() {
        return otherButtonLink;
    }

    public void setOtherButtonLink(String otherButtonLink) {
        this.otherButtonLink = otherButtonLink;
    }

    public String getOtherButtonLinkType() {
        return otherButtonLinkType;
    }

    public void setOtherButtonLinkType(String otherButtonLinkType) {
        this.otherButtonLinkType = otherButtonLinkType;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }

    public String getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(String endDateTime) {
        this.endDateTime = endDateTime;
    }

    public String getLastModifiedDateTime() {
        return lastModifiedDateTime;
    }

    public void setLastModifiedDateTime(String lastModifiedDateTime) {
        this.lastModifiedDateTime = lastModifiedDateTime;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public int getShowOnce() {
        return showOnce;
    }

    public void setShowOnce(int showOnce) {
        this.showOnce = showOnce;
    }


    /**
     * Each value is wrapped in brackets, so a null field prints as "[null]" and an empty string as
     * "[]". The button titles and links are not included, and the text ends with an extra platform
     * line separator.
     */
    @Override
    public String toString(){
        String info = "Notificaton Info"+System.lineSeparator();
        String Id = "Id: ["+getMessageId()+"]"+System.lineSeparator();
        String Name = "Name: ["+getName()+"]"+System.lineSeparator();
        String Title = "Title: [" + getTitle() + "]"+System.lineSeparator();
        String Message = "Message: [" + getMessage() + "]"+System.lineSeparator();
        String Language = "Lang: [" + getLanguage() + "]"+System.lineSeparator();
        String StartDate = "StartDate: [" + getStartDateTime() + "]"+System.lineSeparator();
        String EndDate = "EndDate: [" + getEndDateTime() + "]"+System.lineSeparator();
        String LastModifiedDate = "LastModifiedDate: [" + getLastModifiedDateTime() + "]"+System.lineSeparator();
        String ShowOnce = "ShowOnce: [" + getShowOnce() + "]"+System.lineSeparator();

        return info+Id+Name+Title+Message+Language+StartDate+EndDate+LastModifiedDate+ShowOnce+System.lineSeparator();
    }
}
