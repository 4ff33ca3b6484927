/*
 * Data holder for one finished game, filled by Firestore's toObject from a gameResults document
 * through the implicit no-argument constructor and the setters, so the bean property names must
 * match the stored field names. Times are kept as display strings, gameTime as a millisecond count
 * that the adapter turns into minutes, and timeStamp as a Firestore Timestamp.
 */
package com.zenneno.ktc.skynow;

import com.google.firebase.Timestamp;

import java.text.SimpleDateFormat;

public class OnlineGameResults {
    private String tableName;
    private String nightName;
    private String dayName;
    private String nightTime;
    private String dayTime;
    private int nightPoint;
    private int dayPoint;
    private long gameTime;
    private boolean isDayWin;
    private String gameNotation;
    private Timestamp timeStamp;

    public String getTableName() { return tableName; }

    public String getNightName() {
        return nightName;
    }

    public String getDayName() {
        return dayName;
    }

    public String getNightTime() {
        return nightTime;
    }

    public String getDayTime() {
        return dayTime;
    }

    public int getNightPoint() {
        return nightPoint;
    }

    public int getDayPoint() {
        return dayPoint;
    }

    public long getGameTime() {
        return gameTime;
    }

    /**
     * Under Firestore's bean naming, which strips the leading is/set, isIsDayWin() and
     * setIsDayWin() share the property name isDayWin. isDayWin() returns the same field and is the
     * one the adapter calls.
     */
    public boolean isIsDayWin(){ return isDayWin; }
    public boolean isDayWin(){ return isDayWin; }

    public String getGameNotation() { return gameNotation; }

    public Timestamp getTimeStamp() { return timeStamp; }
    /**
     * Formats in the device's default time zone as yyyy/MM/dd HH:mm; the adapter shows this on
     * each card.
     */
    public String getTimeStampString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        return sdf.format(timeStamp.toDate());
    }

    public void setTableName(String v) { this.tableName = v; }

    public void setNightName(String v) {
        this.nightName = v;
    }

    public void setDayName(String v) {
        this.dayName = v;
    }

    public void setNightTime(String v) {
        this.nightTime = v;
    }

    public void setDayTime(String v) {
        this.dayTime = v;
    }

    public void setNightPoint(int v) {
        this.nightPoint = v;
    }

    public void setDayPoint(int v) {
        this.dayPoint = v;
    }

    public void setGameTime(long v) {
        this.gameTime = v;
    }

    public void setIsDayWin(boolean v) { this.isDayWin = v; }

    public void setGameNotation(String v) { this.gameNotation = v; }

    public void setTimeStamp(Timestamp v) { this.timeStamp = v; }
}
