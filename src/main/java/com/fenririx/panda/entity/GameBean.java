/*
 * Groups GameOptionBean choices with the event, audio string and int type they share, all through
 * plain accessors; as a StudyType it is Serializable.
 */
package com.fenririx.panda.entity;

/**
 * 游戏选项数据实体类
 */

public class GameBean implements StudyType {

    private String event;
    private String gameAudio;
    private GameOptionBean[] gameOption;
    private int gameType;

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

    /**
     * Returns the stored array itself, so changes made through it show in this bean.
     */
    public GameOptionBean[] getGameOption() {
        return gameOption;
    }

    public void setGameOption(GameOptionBean[] gameOption) {
        this.gameOption = gameOption;
    }

    public int getGameType() {
        return gameType;
    }

    public void setGameType(int gameType) {
        this.gameType = gameType;
    }

}
