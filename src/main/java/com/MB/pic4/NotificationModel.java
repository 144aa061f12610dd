/*
 * Filled by the database mapper from each child of notifications. id is the only field with a
 * setter, and NotificationsActivity sets it from the child's key after mapping.
 */
package com.MB.pic4;

// An entry of `notifications`; the id is the entry's key.
public class NotificationModel {

    private String id;
    private String title;
    private String message;
    private String link;
    private String imageBase64;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getLink() {
        return link;
    }

    public String getImageBase64() {
        return imageBase64;
    }
}
