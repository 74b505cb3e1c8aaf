/*
 * Holds one course entry as plain state: eleven fields, each read and written only through its own
 * getter and setter, with no checks or derived values. As a StudyType it is Serializable, and
 * LevelBean groups these in an array.
 */
package com.fenririx.panda.entity;

public class CoursesBean implements StudyType {

    private String controlJsonAndroid;
    private String lessonId;
    private String level;
    private boolean mapIsLock;
    private String mapZipUrl;
    private String name;
    private String picHome;
    private String picList;
    /**
     * score is held as text while topScore is an int, so comparing the two needs a conversion
     * first; score stays null until it is set.
     */
    private String score;
    private int step;
    private int topScore;

    public String getControlJsonAndroid() {
        return controlJsonAndroid;
    }

    public void setControlJsonAndroid(String controlJsonAndroid) {
        this.controlJsonAndroid = controlJsonAndroid;
    }

    public String getLessonId() {
        return lessonId;
    }

    public void setLessonId(String lessonId) {
        this.lessonId = lessonId;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    /**
     * The getter keeps the full field name after the is prefix, so the property reads as
     * mapIsLock; it is false until setMapIsLock is called.
     */
    public boolean isMapIsLock() {
        return mapIsLock;
    }

    public void setMapIsLock(boolean mapIsLock) {
        this.mapIsLock = mapIsLock;
    }

    public String getMapZipUrl() {
        return mapZipUrl;
    }

    public void setMapZipUrl(String mapZipUrl) {
        this.mapZipUrl = mapZipUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicHome() {
        return picHome;
    }

    public void setPicHome(String picHome) {
        this.picHome = picHome;
    }

    public String getPicList() {
        return picList;
    }

    public void setPicList(String picList) {
        this.picList = picList;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getTopScore() {
        return topScore;
    }

    public void setTopScore(int topScore) {
        this.topScore = topScore;
    }
}
