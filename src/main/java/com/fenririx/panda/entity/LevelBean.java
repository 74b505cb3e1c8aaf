/*
 * Holds a level as a title, a canUse flag and an array of CoursesBean entries, with plain
 * accessors; it is Serializable through StudyType.
 */
package com.fenririx.panda.entity;

public class LevelBean implements StudyType {

    private boolean canUse;
    //集合
    private CoursesBean[] courseList;
    private String title;

    /**
     * Returns the stored array itself, not a copy.
     */
    public CoursesBean[] getCourseList() {
        return courseList;
    }

    public void setCourseList(CoursesBean[] courseList) {
        this.courseList = courseList;
    }

    public boolean isCanUse() {
        return canUse;
    }

    public void setCanUse(boolean canUse) {
        this.canUse = canUse;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
