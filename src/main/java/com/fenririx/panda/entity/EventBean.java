/*
 * Carries one event's settings as plain state: text and resource strings, int type codes and
 * several long timing values, each exposed by a getter and setter that store and return the value
 * unchanged. Being a StudyType makes it Serializable, and its event, gameAudio and gameType fields
 * match those of GameBean by name and type.
 */
package com.fenririx.panda.entity;

public class EventBean implements StudyType {
    private int evaluationType;
    private String text;

    private int clickRegion;

    private String event;
    private String background;
    private String gameAudio;
    private int gameType;
    /**
     * The timing fields pauseTimeLong, repeatTime, clickableTime, jumpTime and voiceTimeLong are
     * all long and start at 0; no setter checks their range, so negative values are kept as given.
     */
    private long pauseTimeLong;
    /**
     * The field is named isShowHands, but its accessors are isShowHands() and setShowHands(), so
     * the bean property is showHands; mapping by field name and mapping by accessor give different
     * keys.
     */
    private boolean isShowHands;
    private long repeatTime;
    private long clickableTime;
    private String videoUrl;
    private long jumpTime;
    private int recordSecond;
    private long voiceTimeLong;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }


    public String getGameAudio() {
        return gameAudio;
    }

    public void setGameAudio(String gameAudio) {
        this.gameAudio = gameAudio;
    }

    public int getGameType() {
        return gameType;
    }

    public void setGameType(int gameType) {
        this.gameType = gameType;
    }

    public long getPauseTimeLong() {
        return pauseTimeLong;
    }

    public void setPauseTimeLong(long pauseTimeLong) {
        this.pauseTimeLong = pauseTimeLong;
    }

    public boolean isShowHands() {
        return isShowHands;
    }

    /**
     * The parameter is named showHands, so the assignment reaches the field without a this prefix.
     */
    public void setShowHands(boolean showHands) {
        isShowHands = showHands;
    }

    public long getRepeatTime() {
        return repeatTime;
    }

    public void setRepeatTime(long repeatTime) {
        this.repeatTime = repeatTime;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public long getClickableTime() {
        return clickableTime;
    }

    public void setClickableTime(long clickableTime) {
        this.clickableTime = clickableTime;
    }

    public long getJumpTime() {
        return jumpTime;
    }

    public void setJumpTime(long jumpTime) {
        this.jumpTime = jumpTime;
    }

    public int getEvaluationType() {
        return evaluationType;
    }

    public void setEvaluationType(int evaluationType) {
        this.evaluationType = evaluationType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getRecordSecond() {
        return recordSecond;
    }

    public void setRecordSecond(int recordSecond) {
        this.recordSecond = recordSecond;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public int getClickRegion() {
        return clickRegion;
    }

    public void setClickRegion(int clickRegion) {
        this.clickRegion = clickRegion;
    }

    public long getVoiceTimeLong() {
        return voiceTimeLong;
    }

    public void setVoiceTimeLong(long voiceTimeLong) {
        this.voiceTimeLong = voiceTimeLong;
    }
}
