/*
 * Holds a summary row for a level: a title, a canUse flag and two int scores, each with a plain
 * getter and setter; it is Serializable through StudyType.
 */
package com.fenririx.panda.entity;

public class LevelListBean implements StudyType {

    private boolean canUse;
    /**
     * levelTopScore and stuTopScore are stored independently; no setter checks one against the
     * other.
     */
    private int levelTopScore;
    private int stuTopScore;
    private String title;

    public boolean isCanUse() {
        return canUse;
    }

    public void setCanUse(boolean canUse) {
        this.canUse = canUse;
    }

    public int getLevelTopScore() {
        return levelTopScore;
    }

    public void setLevelTopScore(int levelTopScore) {
        this.levelTopScore = levelTopScore;
    }

    public int getStuTopScore() {
        return stuTopScore;
    }

    public void setStuTopScore(int stuTopScore) {
        this.stuTopScore = stuTopScore;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
