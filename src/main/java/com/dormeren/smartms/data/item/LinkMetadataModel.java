package com.dormeren.smartms.data.item;

/**
 * Preview of a web link (title, description, thumbnail), kept as JSON in the attachment's extra
 * column.
 */
public class LinkMetadataModel {

    private String title;
    private String description;
    private String link;
    private String thumbnail;
    private int status;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
