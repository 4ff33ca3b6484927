package com.zenneno.ktc.skynow;

import io.realm.RealmObject;

/**
 * One move of a stored game (GameResult.kifu): the cell the disc left and the direction it was
 * sent in, which BoardModel.move replays.
 */
public class Turn extends RealmObject {

    private int position;
    private int direction;

    public Turn() {
    }

    public Turn(int position, int direction) {
        this.position = position;
        this.direction = direction;
    }

    public int getPosition() {
        return position;
    }

    public int getDirection() {
        return direction;
    }
}
