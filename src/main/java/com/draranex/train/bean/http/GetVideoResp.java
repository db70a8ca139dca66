/*
 * Response holder for a course video's playback data: cover, id, title, play uid and auth, an
 * outline, several time values and int flags. It contains no logic or toString; every field is
 * private and has a getter and a setter.
 */
package com.draranex.train.bean.http;

/**
 * 获取课程视频返回
 */
public class GetVideoResp {
    private String coverURL;        //封面地址
    private String videoId;          //视频id
    /**
     * duration, tryDuration and endPosition are doubles with no unit or range checks here, so they
     * keep whatever values the response carries.
     */
    private double duration;         //视频时长
    private String playUid;
    private String playAuth;
    private String title;
    private int jump;               //跳转视频标识

    private String classOutline;    //  课程大纲
    /**
     * As primitives, tryDuration and endPosition read 0.0 when unset, so a caller cannot tell an
     * absent value from zero; the same holds for jump and accelerate at 0.
     */
    private double tryDuration;      //试听时长
    private double endPosition;      //截取结束时间
    private int accelerate;         //快进标识

    public int getAccelerate() {
        return accelerate;
    }

    public String getClassOutline() {
        return classOutline;
    }

    public String getCoverURL() {
        return coverURL;
    }

    public double getDuration() {
        return duration;
    }

    public double getEndPosition() {
        return endPosition;
    }

    public int getJump() {
        return jump;
    }

    public String getPlayAuth() {
        return playAuth;
    }

    public String getPlayUid() {
        return playUid;
    }

    public String getTitle() {
        return title;
    }

    public double getTryDuration() {
        return tryDuration;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setAccelerate(int accelerate) {
        this.accelerate = accelerate;
    }

    public void setClassOutline(String classOutline) {
        this.classOutline = classOutline;
    }

    public void setCoverURL(String coverURL) {
        this.coverURL = coverURL;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public void setEndPosition(double endPosition) {
        this.endPosition = endPosition;
    }

    public void setJump(int jump) {
        this.jump = jump;
    }

    public void setPlayAuth(String playAuth) {
        this.playAuth = playAuth;
    }

    public void setPlayUid(String playUid) {
        this.playUid = playUid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTryDuration(double tryDuration) {
        this.tryDuration = tryDuration;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
}
