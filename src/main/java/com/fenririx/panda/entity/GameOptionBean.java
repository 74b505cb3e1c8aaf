/*
 * Holds the data of one choice inside GameBean: int position, tag and type codes, several strings
 * and a long pause value, all with plain getters and setters that do no validation. It is
 * Serializable through StudyType.
 */
package com.fenririx.panda.entity;

/**游戏选项实体类**/

public class GameOptionBean implements StudyType {

    /**
     * correctPosition, evaluationType and optionTag default to 0 and pauseTimeLong to 0L, so a 0
     * read back may mean the value was never set.
     */
    private int correctPosition;
    private int evaluationType;
    private String keyWords;
    /**
     * optionArray is a single String rather than an array, unlike OptionBean.options, and this
     * class does no splitting of it.
     */
    private String optionArray;
    private String optionAudio;
    private String optionImage;
    /**
     * optionLeft and optionRight are separate strings; neither setter ties them to each other or
     * to correctPosition.
     */
    private String optionLeft;
    private String optionRight;
    private int optionTag;
    private long pauseTimeLong;

    public int getCorrectPosition() {
        return correctPosition;
    }

    public void setCorrectPosition(int correctPosition) {
        this.correctPosition = correctPosition;
    }

    public String getOptionArray() {
        return optionArray;
    }

    public void setOptionArray(String optionArray) {
        this.optionArray = optionArray;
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

    public int getOptionTag() {
        return optionTag;
    }

    public void setOptionTag(int optionTag) {
        this.optionTag = optionTag;
    }

    public long getPauseTimeLong() {
        return pauseTimeLong;
    }

    public void setPauseTimeLong(long pauseTimeLong) {
        this.pauseTimeLong = pauseTimeLong;
    }

    public int getEvaluationType() {
        return evaluationType;
    }

    public void setEvaluationType(int evaluationType) {
        this.evaluationType = evaluationType;
    }

    public String getKeyWords() {
        return keyWords;
    }

    public void setKeyWords(String keyWords) {
        this.keyWords = keyWords;
    }

    public String getOptionLeft() {
        return optionLeft;
    }

    public void setOptionLeft(String optionLeft) {
        this.optionLeft = optionLeft;
    }

    public String getOptionRight() {
        return optionRight;
    }

    public void setOptionRight(String optionRight) {
        this.optionRight = optionRight;
    }
}
