/*
 * Holds one theme entry: a canUse flag, a star count, color and image strings, a zip string and
 * separate control strings for Android and iOS, all with plain accessors that store values
 * unchanged; it is Serializable through StudyType.
 */
package com.fenririx.panda.entity;

public class ThemeBean implements StudyType {

    private boolean canUse;
    private String color;
    /**
     * Unlike CoursesBean, which keeps one field named controlJsonAndroid, this class keeps both
     * platform variants with underscore names, and the accessors keep the underscore too.
     */
    private String controlJson_android;
    private String controlJson_ios;
    private String leftImage;
    private String rightImage;
    /**
     * star is an int defaulting to 0; its setter accepts any value without a range check.
     */
    private int star;
    private String zipUrl;

    public boolean isCanUse() {
        return canUse;
    }

    public void setCanUse(boolean canUse) {
        this.canUse = canUse;
    }


    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getControlJson_android() {
        return controlJson_android;
    }

    public void setControlJson_android(String controlJson_android) {
        this.controlJson_android = controlJson_android;
    }

    public String getControlJson_ios() {
        return controlJson_ios;
    }

    public void setControlJson_ios(String controlJson_ios) {
        this.controlJson_ios = controlJson_ios;
    }

    public String getLeftImage() {
        return leftImage;
    }

    public void setLeftImage(String leftImage) {
        this.leftImage = leftImage;
    }

    public String getRightImage() {
        return rightImage;
    }

    public void setRightImage(String rightImage) {
        this.rightImage = rightImage;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public String getZipUrl() {
        return zipUrl;
    }

    public void setZipUrl(String zipUrl) {
        this.zipUrl = zipUrl;
    }
}
