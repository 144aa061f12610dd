/*
 * Holds a player's username, points, current level id, device type and PIN. The full constructor
 * builds a record in code; the empty one lets getValue(User.class) build it from a snapshot.
 */
package com.MB.pic4;

// A record of users/<id>; the database maps it by its getters and fields.
public class User {

    private String username;
    /**
     * 0 when the stored record has no points value.
     */
    private int points;
    private String levelId;
    private String deviceType;
    private String pin;

    /**
     * Firebase's getValue(Class) mapping needs a no-argument constructor.
     */
    public User() {
    }

    public User(String username, int points, String levelId, String deviceType, String pin) {
        this.username = username;
        this.points = points;
        this.levelId = levelId;
        this.deviceType = deviceType;
        this.pin = pin;
    }

    public String getUsername() {
        return username;
    }

    public int getPoints() {
        return points;
    }

    public String getLevelId() {
        return levelId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getPin() {
        return pin;
    }
}
