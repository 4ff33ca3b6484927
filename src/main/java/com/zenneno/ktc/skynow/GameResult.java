/*
 * Holds one recorded game as a Realm object so it can be stored and queried. It keeps a
 * primary-key id, the time of recording, the mode, computer level, winner and both sides' points,
 * names and play times, and the moves as a RealmList of Turn. Every field is read and written
 * through plain getters and setters with no checks.
 */
package com.zenneno.ktc.skynow;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @file GameResult.java
 * @brief 棋譜情報を保持するオブジェクトです。棋譜情報を永続化するためにRealmObjectを継承しています
 */

@SuppressWarnings("unused")
public class GameResult extends RealmObject{

/**
     * 棋譜のデータベース上のID（プライマリーキー）
     */
private @PrimaryKey long id;

/**
     * 棋譜の記録した時刻
     */
private Date updateDate;
/**
 * These numbers are stored as given; no setter checks a range, so their meaning rests with the
 * code that writes them.
 */
private int playMode;
private int comLevel;
private int winner;
private int pointNight;
private int pointDay;

/**
     * 夜のプレイヤー名
     */
private String nightName;

/**
     * 昼のプレイヤー名
     */
private String dayName;

/**
     * 夜のプレイ時間
     */
private String nightTime;

/**
     * 昼のプレイ時間
     */
private String dayTime;

/**
     * 棋譜
     */
private RealmList<Turn> kifu;

/**
 * Realm needs a public no-argument constructor to build instances when it reads records back.
 */
public GameResult(){

}

public long getID(){
        return id;
        }

/**
 * The id is the primary key, so no two saved games may share one.
 */
public void setID(long id){
        this.id = id;
        }

public Date getUpdateDate(){
        return updateDate;
        }

public void updateDate(final Date date){
        updateDate = date;
        }

/**
 * Formats in the default time zone and locale; updateDate must be set first. A new formatter on
 * each call means no SimpleDateFormat instance is shared between callers.
 */
public String getUpdateDateString(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        return sdf.format(updateDate);
        }

public int getPlayMode(){
        return playMode;
        }

public void setPlayMode(final int num){
        playMode = num;
        }

public int getComLevel(){
        return comLevel;
        }

public void setComLevel(final int level){
        comLevel = level;
        }

public int getWinner(){
        return winner;
        }

public void setWinner(final int num){
        winner = num;
        }

public int getPointNight(){
        return pointNight;
        }

public void setPointNight(final int point){
        pointNight = point;
        }

public int getPointDay(){
        return pointDay;
        }

public void setPointDay(final int point){
        pointDay = point;
        }

public String getNightName(){
        return nightName;
        }

public void setNightName(final String str){
        nightName = str;
        }

public String getDayName(){
        return dayName;
        }

public void setDayName(final String str){
        dayName = str;
        }

public String getNightTime(){
        return nightTime;
        }

public void setNightTime(final String str){
        nightTime = str;
        }

public String getDayTime(){
        return dayTime;
        }

public void setDayTime(final String str){
        dayTime = str;
        }

public RealmList<Turn> getKifu(){
        return kifu;
        }

public void setKifu(final RealmList<Turn> array) {
        kifu = array;
        }

        }
