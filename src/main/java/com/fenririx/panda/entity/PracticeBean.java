/*
 * Holds a practice group as a title, a color string, a header image string and an array of
 * ThemeBean entries, with plain accessors; as a StudyType it is Serializable.
 */
package com.fenririx.panda.entity;

public class PracticeBean implements StudyType {

    private String color;
    private String headerImage;
    private ThemeBean[] list;
    private String title;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getHeaderImage() {
        return headerImage;
    }

    public void setHeaderImage(String headerImage) {
        this.headerImage = headerImage;
    }

    /**
     * Returns the stored ThemeBean array itself, not a copy.
     */
    public ThemeBean[] getList() {
        return list;
    }

    public void setList(ThemeBean[] list) {
        this.list = list;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
