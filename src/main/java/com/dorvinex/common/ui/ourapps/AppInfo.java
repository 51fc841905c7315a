/*
 * Plain data holder for one listed app, filled and read through its getters and setters; nothing
 * is checked, so any field may be null.
 */
package com.dorvinex.common.ui.ourapps;

/**
 * One row of the app list: name, subtitle, package, icon url and the activity to open.
 */
public class AppInfo {

    /**
     * The fields are package-private, so classes in the same package can also read and set them
     * directly, bypassing the setters.
     */
    String name;
    String subtitle;
    String packageName;
    String imageUrl;
    String activityName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }
}
