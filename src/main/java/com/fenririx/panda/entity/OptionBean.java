/*
 * Holds one option with a two-argument constructor that fixes type and gameImage at creation; the
 * remaining fields are filled through setters and start null. It is Serializable through
 * StudyType.
 */
package com.fenririx.panda.entity;

public class OptionBean implements StudyType {
    private int type;
    private String imageSourse;
    private String optionImage;
    /**
     * gameImage is an int while optionImage and imageSourse are strings, so the class carries two
     * image forms side by side.
     */
    private int gameImage;
    private String[] options;
    private String optionAudio;

    public OptionBean(int type, int gameImage) {
        this.type = type;
        this.gameImage = gameImage;
    }

    public int getGameImage() {
        return gameImage;
    }

    public void setGameImage(int gameImage) {
        this.gameImage = gameImage;
    }

    public String getImageSourse() {
        return imageSourse;
    }

    public void setImageSourse(String imageSourse) {
        this.imageSourse = imageSourse;
    }

    public String getOptionAudio() {
        return optionAudio;
    }

    public void setOptionAudio(String optionAudio) {
        this.optionAudio = optionAudio;
    }

    public String getOptionImage() {
        return optionImage;
    }

    public void setOptionImage(String optionImage) {
        this.optionImage = optionImage;
    }

    /**
     * Returns the stored array itself; changes to it show in this bean.
     */
    public String[] getOptions() {
        return options;
    }

    public void setOptions(String[] options) {
        this.options = options;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
