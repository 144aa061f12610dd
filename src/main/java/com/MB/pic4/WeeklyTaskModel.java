/*
 * Describes one weekly task: its id, title, description, point reward, type, target value and an
 * active flag, all set only through the constructor. Because it has no no-argument constructor,
 * Firebase's getValue(Class) cannot build it, so it has to be constructed directly.
 */
package com.MB.pic4;

public class WeeklyTaskModel {

    private String id;
    private String title;
    private String description;
    /**
     * The reward in points for the task.
     */
    private int points;
    private String type;
    private int targetValue;
    private boolean isActive;

    public WeeklyTaskModel(String id, String title, String description, int points, String type,
                           int targetValue, boolean isActive) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.points = points;
        this.type = type;
        this.targetValue = targetValue;
        this.isActive = isActive;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getPoints() {
        return points;
    }

    public int getTargetValue() {
        return targetValue;
    }
}
