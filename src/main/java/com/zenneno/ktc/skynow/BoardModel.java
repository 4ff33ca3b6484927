/*
 * Holds the rules and state of a two-player game on 28 cells in seven rows of four. A piece slides
 * along a diagonal path that reflects off the walls and passes over occupied cells. It lands on
 * the first blank, but only if that blank is in a row ahead for the mover. Each committed move
 * clones the current container, applies the slide, marks any opponent pieces it checks, passes the
 * turn only if the opponent can move, and appends a clone to an undo/redo history. moveAI either
 * scores every slide itself or asks MoveAI for a searched move, and move lists round-trip as
 * one-based "from>to" lines replayed through the same move path.
 */
package com.zenneno.ktc.skynow;

import android.graphics.Point;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class BoardModel {

    /**
     * Direction indices 0 to 3 index the first dimension of the three tables below and the
     * four-slot arrays the direction queries return.
     */
    public static final int DIR_TOP_LEFT = 0;
    public static final int DIR_TOP_RIGHT = 1;
    public static final int DIR_BTM_RIGHT = 2;
    public static final int DIR_BTM_LEFT = 3;

    /**
     * Equal to the -1 the tables use for "no cell", so table entries can be compared with NO_POS
     * directly.
     */
    public static final int NO_POS = -1;

    /**
     * Code tests "player < PLAYER_BLACK" to mean white, so these two values must keep their order.
     */
    public static final int PLAYER_WHITE = 1;
    public static final int PLAYER_BLACK = 2;

    /**
     * A white and a black piece are in check contact when their codes add to 3, which only
     * WHITE_FEMALE with BLACK_MALE (0+3) or WHITE_MALE with BLACK_FEMALE (1+2) give; same-color
     * pairs sum to 1 or 5, same-kind pairs to 2 or 4, and BLANK pushes any sum to 4 or more.
     */
    public static final int CHECKED = 3;

    /**
     * The order matters: a code below BLACK_FEMALE is white, a code above WHITE_MALE other than
     * BLANK is black, and the color tests throughout rely on that.
     */
    public static final int WHITE_FEMALE = 0;
    public static final int WHITE_MALE = 1;
    public static final int BLACK_FEMALE = 2;
    public static final int BLACK_MALE = 3;
    public static final int BLANK = 4;

    /**
     * Cell index is row * 4 + column; rows 0 to 2 start white, row 3 (cells 12 to 15) blank, rows
     * 4 to 6 black, and moves only swap a piece with a blank, so 24 pieces and four blanks remain.
     */
    public static final int initState[] =
            {WHITE_FEMALE,WHITE_FEMALE,WHITE_FEMALE,WHITE_FEMALE,
                    WHITE_MALE,WHITE_MALE,WHITE_MALE,WHITE_MALE,
                    WHITE_FEMALE,WHITE_FEMALE,WHITE_FEMALE,WHITE_FEMALE,
                    BLANK,BLANK,BLANK,BLANK,
                    BLACK_FEMALE,BLACK_FEMALE,BLACK_FEMALE,BLACK_FEMALE,
                    BLACK_MALE,BLACK_MALE,BLACK_MALE,BLACK_MALE,
                    BLACK_FEMALE,BLACK_FEMALE,BLACK_FEMALE,BLACK_FEMALE};

    /**
     * transMatrixPosition[d][p] is the cell one step from p in direction d, and
     * transMatrixDirection[d][p] the direction to continue with, which differs from d where the
     * path reflects off a wall. Example: leaving cell 3 toward top-right gives cell 7 and
     * direction 3 (bottom-left); -1 marks cell 0 going top-left and cell 24 going bottom-left,
     * where a path cannot continue.
     */
    public static final int transMatrixPosition[][] = {
            { -1, 0, 1, 2, 0, 1, 2, 3, 0, 4, 5, 6, 8, 9, 10, 11, 8, 12, 13, 14, 16, 17, 18, 19, 16, 20, 21, 22 },
            { 1, 2, 3, 7, 1, 2, 3, 3, 4, 5, 6, 7, 9, 10, 11, 7, 12, 13, 14, 15, 17, 18, 19, 15, 20, 21, 22, 23 },
            { 4, 5, 6, 7, 9, 10, 11, 15, 12, 13, 14, 15, 17, 18, 19, 23, 20, 21, 22, 23, 25, 26, 27, 27, 25, 26, 27, 23 },
            { 8, 4, 5, 6, 8, 9, 10, 11, 16, 12, 13, 14, 16, 17, 18, 19, 24, 20, 21, 22, 24, 25, 26, 27, -1, 24, 25, 26 }
    };
    public static final int transMatrixDirection[][] = {
            { -1, 3, 3, 3, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0 },
            { 2, 2, 2, 3, 1, 1, 1, 3, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1 },
            { 2, 2, 2, 2, 2, 2, 2, 3, 2, 2, 2, 2, 2, 2, 2, 3, 2, 2, 2, 2, 2, 2, 2, 0, 1, 1, 1, 0 },
            { 2, 3, 3, 3, 3, 3, 3, 3, 2, 3, 3, 3, 3, 3, 3, 3, 2, 3, 3, 3, 3, 3, 3, 3, -1, 0, 0, 0 }
    };

    /**
     * neighborMatrix[d][p] is the adjacent cell of p in direction d without reflection, or -1 at
     * the edge; check() and willBeChecked use it to find pieces touching a landing cell.
     */
    public static final int neighborMatrix[][] = {
            { -1, -1, -1, -1, 0, 1, 2, 3, -1, 4, 5, 6, 8, 9, 10, 11, -1, 12, 13, 14, 16, 17, 18, 19, -1, 20, 21, 22 },
            { -1, -1, -1, -1, 1, 2, 3, -1, 4, 5, 6, 7, 9, 10, 11, -1, 12, 13, 14, 15, 17, 18, 19, -1, 20, 21, 22, 23 },
            { 4, 5, 6, 7, 9, 10, 11, -1, 12, 13, 14, 15, 17, 18, 19, -1, 20, 21, 22, 23, 25, 26, 27, -1, -1, -1, -1, -1 },
            { -1, 4, 5, 6, 8, 9, 10, 11, -1, 12, 13, 14, 16, 17, 18, 19, -1, 20, 21, 22, 24, 25, 26, 27, -1, -1, -1, -1 }
    };

    private static final int DIR = 4;
    private static final int POS = 28;

    /**
     * These belong to the model, not to a container, so history steps do not restore them; only
     * initBoard clears them.
     */
    private int mWinner = BLANK;
    private boolean mIsTimeExpiredBlack = false;
    private boolean mIsTimeExpiredWhite = false;
    /**
     * Levels 1 to 3 use the local scoring in getHighScores with a tolerance that narrows as the
     * level rises; levels above 3 use MoveAI, with search value 3 at level 4 and 5 above it.
     */
    private int comLevel = 1;

    /**
     * One full game position; each move produces a new container via clone(), so stored history
     * entries do not share arrays or way point lists with the live one.
     */
    public class BoardStateContainer implements Cloneable {
        public int player = PLAYER_BLACK;
        public int[] boardState = new int[POS];
        public boolean isChecked = false;
        /**
         * Per direction from the last landing cell, the opponent cell in check or NO_POS; while
         * isChecked is set, the next move must start from one of these cells.
         */
        public int[] checkedPos = { NO_POS, NO_POS, NO_POS, NO_POS };
        /**
         * Tracks the four blank cells; move() writes the vacated start cell into the slot of the
         * blank it filled.
         */
        public int[] blankPos = { 12, 13, 14, 15 };
        /**
         * Landing and start cells of the move that produced this state; moveDirection is that
         * move's starting direction, -1 before any move.
         */
        public int latestPos = NO_POS;
        public int previousPos = NO_POS;
        public int moveDirection = -1;

        /**
         * The drawn path of the last move in getPoint grid coordinates: start point, any wall
         * reflection points, then end point.
         */
        public List<Point> wayPoints = new ArrayList<>();

        /**
         * super.clone() copies fields shallowly, so the three arrays and the way point list are
         * replaced by copies afterwards; the Point objects in the list stay shared.
         */
        @Override
        public BoardStateContainer clone() {
            // If super.clone() throws, this default container is what gets returned.
            BoardStateContainer newObj = new BoardStateContainer();
            try {
                newObj = (BoardStateContainer)super.clone();

                newObj.boardState = this.boardState.clone();
                newObj.checkedPos = this.checkedPos.clone();
                newObj.blankPos = this.blankPos.clone();
                newObj.wayPoints = new ArrayList<>(this.wayPoints);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return newObj;
        }
    }

    /**
     * The live position; it is replaced by a new object on every move and history step rather than
     * edited in place.
     */
    private BoardStateContainer actual;
    /**
     * Clones of every position from the start; historyIndex points at the entry matching actual,
     * and entries after it are redo steps until the next move cuts them off.
     */
    private List<BoardStateContainer> history;

    private int historyIndex;

    /**
     * Handed to every MoveAI that moveAI builds and to loadEvalValues.
     */
    private Evaluation evaluation;

    /**
     * history must exist before initBoard(actual) runs, because that method clears it and stores
     * the start position as entry 0.
     */
    public BoardModel() {
        actual = new BoardStateContainer();
        history = new ArrayList<BoardStateContainer>();
        initBoard(actual);

        evaluation = new Evaluation();
    }

    /**
     * Resets the live container in place, clears winner and time-out flags and restarts history,
     * so all undo and redo steps are lost.
     */
    public void initBoard() {
        initBoard(actual);
    }
    private void initBoard(BoardStateContainer cont) {
        mWinner = BLANK;
        mIsTimeExpiredBlack = false;
        mIsTimeExpiredWhite = false;

        cont.player = PLAYER_BLACK;
        // Copies initState so moves never write into the shared static array.
        cont.boardState = initState.clone();

        cont.isChecked = false;
        for(int i=0; i< DIR; i++) {
            cont.checkedPos[i] = NO_POS;
        }
        for(int i=0; i<4; i++) {
            cont.blankPos[i] = 12 + i;
        }
        cont.latestPos = NO_POS;
        cont.previousPos = NO_POS;
        cont.moveDirection = -1;

        cont.wayPoints.clear();

        history.clear();
        // History gets a clone, so later in-place changes to cont leave entry 0 as it is.
        BoardStateContainer initial = cont.clone();
        history.add(initial);
        historyIndex = 0;
    }

    /**
     * Returns true at the first piece of the given player with a legal slide. White cells are
     * scanned from 27 down and black from 0 up, which changes only which piece is found first, not
     * the result.
     */
    private boolean isMovable(BoardStateContainer cont, int player) {
        for(int i = 0; i< POS; i++) {
            int pos = i;
            if (player < PLAYER_BLACK) {
                pos = POS - i - 1;
                if (cont.boardState[pos] == BLANK || cont.boardState[pos] > WHITE_MALE) continue;
            } else {
                if (cont.boardState[pos] == BLANK || cont.boardState[pos] < BLACK_FEMALE) continue;
            }
            boolean[] canmove = getMovableDirections(cont, pos, player);
            for (int j = 0; j < DIR; j++) {
                if (canmove[j]) return true;
            }
        }
        return false;
    }

    public boolean[] getMovableDirections(int pos) {
        return getMovableDirections(actual, pos, actual.player);
    }
    /**
     * For each direction, walks from pos through occupied cells to the first blank; the direction
     * counts only if that blank lies in a row ahead for player. A -1 table entry or a path
     * returning to pos ends the walk with no result, and if pos is blank all four stay false.
     */
    private boolean[] getMovableDirections(BoardStateContainer cont, int pos, int player) {
        boolean canmove[] = {false, false, false, false};
        for(int i=0; i<DIR; i++) {
            int dir = i;
            int startpos = pos;

            // Once startpos becomes the first blank, the loop ends, so later cells on the path are
            // never examined.
            while (cont.boardState[startpos] != BLANK) {
                int nextpos = transMatrixPosition[dir][startpos];
                int nextdir = transMatrixDirection[dir][startpos];

                if (nextpos == -1 || nextpos == pos) break;
                if (cont.boardState[nextpos] == BLANK) {
                    if (isAdvance(pos, nextpos, player)) {
                        canmove[i] = true;
                    }
                }

                startpos = nextpos;
                dir = nextdir;
            }
        }
        return canmove;
    }

    public int[] getMovablePositions(int pos) {
        return getMovablePositions(actual, pos, actual.player);
    }
    /**
     * Same walk as getMovableDirections, but reports the landing cell per direction or -1.
     * Example: at the start with black to move, cell 20 toward top-right passes occupied 17 and
     * lands on blank 13, two rows ahead, so slot 1 holds 13.
     */
    private int[] getMovablePositions(BoardStateContainer cont, int pos, int player) {
        int movablepos[] = {-1,-1,-1,-1};
        for(int i=0; i<DIR; i++) {
            int dir = i;
            int startpos = pos;

            while (cont.boardState[startpos] != BLANK) {
                int nextpos = transMatrixPosition[dir][startpos];
                int nextdir = transMatrixDirection[dir][startpos];

                if (nextpos == -1 || nextpos == pos) break;
                if (cont.boardState[nextpos] == BLANK) {
                    if (isAdvance(pos, nextpos, player)) {
                        movablepos[i] = nextpos;
                    }
                }

                startpos = nextpos;
                dir = nextdir;
            }
        }
        return movablepos;
    }

    //正常に移動できたら移動先の位置、できなかったら-1 をreturn
    public int move(int pos, int dir) {
        // Only a non-null result replaces actual and is appended to history, dropping redo
        // entries; on failure the position and history are unchanged.
        BoardStateContainer next = move(actual, pos, dir);
        if (next == null) return -1;
        actual = next;
        addToHistory();
        return actual.latestPos;
    }
    /**
     * Works on a clone and leaves before unchanged. Under check, only a piece on a checked cell
     * may move. Along the path, the first blank decides everything: the piece lands there if it is
     * ahead for the mover, otherwise null is returned.
     */
    private BoardStateContainer move(BoardStateContainer before, int pos, int dir) {

        if(before.isChecked) {
            boolean ischeckpos = false;
            for (int i = 0; i < DIR; i++) {
                if (pos == before.checkedPos[i]) {
                    ischeckpos = true;
                }
            }
            if (!ischeckpos) return null;
        }

        BoardStateContainer after = before.clone();
        after.wayPoints.clear();
        // Whenever a step changes direction, the wall point or points between startpos and nextpos
        // are added.
        after.wayPoints.add(getPoint(pos));
        int startpos = pos;
        int dir_ = dir;

        while (after.boardState[startpos] != BLANK) {
            int nextpos = transMatrixPosition[dir_][startpos];
            int nextdir = transMatrixDirection[dir_][startpos];

            if (dir_ != nextdir) {
                after.wayPoints.addAll(getReflectionPoint(startpos, nextpos));
            }
            // Dead end or return to the start cell: partial way points are dropped and the method
            // returns null after the loop.
            if (nextpos == -1 || nextpos == pos) {
                after.wayPoints.clear();
                break;
            }
            if (after.boardState[nextpos] == BLANK) { //移動できる
                if (isAdvance(pos, nextpos, after.player)) {
                    for (int i = 0; i < 4; i++) {
                        // Replacing within the same slot keeps the other three blanks' positions
                        // in the array.
                        if (after.blankPos[i] == nextpos) after.blankPos[i] = pos; //燕の移動後の空白を更新
                    }
                    after.boardState[nextpos] = after.boardState[pos];
                    after.boardState[pos] = BLANK;
                    after.latestPos = nextpos;
                    after.previousPos = pos;
                    after.moveDirection = dir;

                    // Runs while after.player is still the mover, so it marks opponent pieces that
                    // touch the landed piece.
                    check(after, nextpos);

                    //プレーヤーチェンジ
                    if (after.player < PLAYER_BLACK) {
                        // If the opponent has no legal slide, player stays unchanged and the same
                        // side moves again; isPlayerChanged detects this against the previous
                        // history entry.
                        if (isMovable(after, PLAYER_BLACK)) after.player = PLAYER_BLACK;
                    } else {
                        if (isMovable(after, PLAYER_WHITE)) after.player = PLAYER_WHITE;
                    }

                    after.wayPoints.add(getPoint(nextpos));

                    return after;
                } else {
                    return null;
                }
            }
            startpos = nextpos;
            dir_ = nextdir;
        }
        // Reached after a dead end, a return to pos, or when pos holds no piece.
        return null;
    }

    public boolean isCheckable(int pos, int dir) {
        return isCheckable(actual, pos, dir);
    }
    /**
     * Tries the move on a clone and reports whether it would check the opponent; actual and
     * history stay untouched.
     */
    private boolean isCheckable(BoardStateContainer before, int pos, int dir) {
        BoardStateContainer next = move(before, pos, dir);
        if (next != null) return next.isChecked;
        else return false;
    }

    /**
     * A cell is selectable only while the game is not over: under check only checked cells
     * qualify, otherwise any cell holding a piece of the side to move. Whether that piece has a
     * legal slide is not tested.
     */
    public boolean isSelectable(int pos) {
        if (pos == NO_POS) return false;
        if (isEndGame(actual) != BLANK) return false;
        if(actual.isChecked) {
            boolean ischeckpos = false;
            for (int i = 0; i < DIR; i++) {
                if (pos == actual.checkedPos[i]) {
                    ischeckpos = true;
                }
            }
            return ischeckpos;
        } else {
            if (actual.boardState[pos] == BLANK) return false;
            if (actual.boardState[pos] < BLACK_FEMALE && actual.player < PLAYER_BLACK) return true;
            if (actual.boardState[pos] > WHITE_MALE && actual.player > PLAYER_WHITE) return true;
        }
        return false;
    }

    /**
     * True when the entry before historyIndex had a different side to move; false at the start or
     * when the mover kept the turn because the opponent was blocked.
     */
    public boolean isPlayerChanged() {

        if (historyIndex == 0) return false;
        if (history.get(historyIndex-1).player != actual.player) return true;
        else return false;
    }

    /**
     * Also stores the result in mWinner, replacing any earlier value with what isEndGame(actual)
     * finds.
     */
    public boolean isEndGame() {

        int ret = isEndGame(actual);
        if (ret == PLAYER_WHITE) mWinner = PLAYER_WHITE;
        else if (ret == PLAYER_BLACK) mWinner = PLAYER_BLACK;
        else mWinner = BLANK;

        if (ret == BLANK) return false;
        else return true;
    }
    /**
     * White is tested first, so if both sides qualify, white is reported.
     */
    private int isEndGame(BoardStateContainer cont) {
        if (doesWhiteWin(cont)) return PLAYER_WHITE;
        if (doesBlackWin(cont)) return PLAYER_BLACK;
        return BLANK;
    }

    /**
     * Black wins when all four of cells 0 to 3 hold black pieces, or when white's time has
     * expired; doesWhiteWin mirrors this on cells 24 to 27.
     */
    private boolean doesBlackWin(BoardStateContainer cont) {
        if ( getBlackPoints(cont) == 4 ) return true;
        if (mIsTimeExpiredWhite) return true;
        return false;
    }

    private boolean doesWhiteWin(BoardStateContainer cont) {
        if (getWhitePoints(cont) == 4) return true;
        if (mIsTimeExpiredBlack) return true;
        return false;
    }


    public int getWhitePoints() {
        return getWhitePoints(actual);
    }
    /**
     * Counts white pieces on cells 24 to 27; four means a white win.
     */
    private int getWhitePoints(BoardStateContainer cont) {
        int whitepoint = 0;
        //white
        for(int i=POS-4; i<POS; i++) {
            if(cont.boardState[i] == WHITE_MALE || cont.boardState[i] == WHITE_FEMALE) {
                whitepoint++;
            }
        }
        return whitepoint;
    }

    public int getBlackPoints() {
        return getBlackPoints(actual);
    }
    /**
     * Counts black pieces on cells 0 to 3; four means a black win.
     */
    private int getBlackPoints(BoardStateContainer cont) {
        int blackpoint = 0;
        //black
        for(int i=0; i<4; i++) {
            if(cont.boardState[i] == BLACK_MALE || cont.boardState[i] == BLACK_FEMALE) {
                blackpoint++;
            }
        }
        return blackpoint;
    }

    /**
     * From now until initBoard clears the flag, isEndGame reports white as winner regardless of
     * the board.
     */
    public void setIsTimeExpiredBlack() {
        mIsTimeExpiredBlack = true;
        mWinner = PLAYER_WHITE;
    }

    public void setIsTimeExpiredWhite() {
        mIsTimeExpiredWhite = true;
        mWinner = PLAYER_BLACK;
    }

    /**
     * Drops every entry after historyIndex before appending a clone of actual. Example: entries 0
     * to 5 with historyIndex 2 after three undos lose entries 3 to 5, and the new position becomes
     * entry 3.
     */
    private void addToHistory() {
        if(history.size() > historyIndex) {
            for (int i = history.size() - 1; i > historyIndex; i--) {
                history.remove(i);
            }
        }
        BoardStateContainer copy = actual.clone();
        history.add(copy);
        historyIndex++;
    }

    /**
     * Each history step restores a clone, so playing on from it leaves stored entries unchanged;
     * each returns false and changes nothing when already at that end.
     */
    public boolean historyBack() {

        if (historyIndex == 0) return false;

        historyIndex--;
        actual = history.get(historyIndex).clone();

        return true;
    }
    public boolean historyBackAll() {

        if (historyIndex == 0) return false;

        historyIndex = 0;
        actual = history.get(historyIndex).clone();

        return true;
    }
    public boolean historyForward() {

        if (historyIndex + 1 == history.size()) return false;

        historyIndex++;
        actual = history.get(historyIndex).clone();

        return true;
    }
    public boolean historyForwardAll() {

        if (historyIndex + 1 == history.size()) return false;

        historyIndex = history.size()-1;
        actual = history.get(historyIndex).clone();

        return true;
    }


    /**
     * Rebuilds checkedPos for the piece just landed on pos. Slot i gets neighbor i when that
     * neighbor's code plus the landed code equals CHECKED and the neighbor has at least one legal
     * slide for oppcolor. The return value equals cont.isChecked.
     */
    private boolean check(BoardStateContainer cont, int pos) {
        int oppcolor = PLAYER_BLACK;

        if (cont.player < PLAYER_BLACK) {
            oppcolor = PLAYER_BLACK;
        } else {
            oppcolor = PLAYER_WHITE;
        }

        //隣接４ポジション
        int neighbor[] = getNeighbors(pos);
        cont.isChecked = false;
        for(int i=0; i< DIR; i++) {
            cont.checkedPos[i] = NO_POS;
            if(neighbor[i] != NO_POS) {
                if (cont.boardState[pos] + cont.boardState[neighbor[i]] == CHECKED) {
                    boolean pathtocheck[] = getMovableDirections(cont, neighbor[i], oppcolor);
                    for(int j=0; j< DIR; j++) {
                        if(pathtocheck[j]) {
                            cont.checkedPos[i] = neighbor[i];
                            cont.isChecked = true;
                        }
                    }
                }
            }
        }
        return cont.isChecked;
    }

    /**
     * Compares rows only (cell / 4): white must land in a strictly higher row number, black in a
     * strictly lower one, so a slide ending in the same row is not a move. Example: black from 20
     * (row 5) to 13 (row 3) passes since 5 > 3.
     */
    private boolean isAdvance(int from, int to, int player) {
        int rowfrom = from / 4;
        int rowto = to / 4;
        if (player < PLAYER_BLACK) {
            return !(rowfrom >= rowto);
        } else {
            return !(rowfrom <= rowto);
        }
    }

    private int[] getNeighbors(int position) {

        int[] retVal = new int[DIR];
        for(int i=0; i< DIR; i++) {
            retVal[i] = neighborMatrix[i][position];
        }
        return retVal;
    }

    /**
     * These return the live arrays of actual, not copies: writes change the current position, and
     * a held array stops following the game once the next move or history step replaces actual.
     */
    public int[] getBoardState() {
        return actual.boardState;
    }
    public boolean isChecked() {
        return actual.isChecked;
    }
    public int[] getCheckedPos() {
        return actual.checkedPos;
    }
    public int getPlayer() {
        return actual.player;
    }
    public int getWinner() {
        return mWinner;
    }
    public int getLatestPos() {
        return actual.latestPos;
    }
    public int getPreviousPos() {
        return actual.previousPos;
    }
    public int getMoveDirection() {
        return actual.moveDirection;
    }
    public int[] getBlankPos() {
        return actual.blankPos;
    }

    /**
     * The live way point list; clearing it leaves history entries alone, since each holds its own
     * list.
     */
    public List<Point> getWayPoints() {
        return actual.wayPoints;
    }
    public void clearWayPoints() {
        actual.wayPoints.clear();
    }

    public int getHistoryIndex() {
        return historyIndex;
    }
    /**
     * Read history directly; an index outside 0 to size-1 throws IndexOutOfBoundsException from
     * ArrayList.get.
     */
    public boolean isChecked(int index) {
        return history.get(index).isChecked;
    }
    public int getLatestPos(int index) {
        return history.get(index).latestPos;
    }
    public int getPreviousPos(int index) {
        return history.get(index).previousPos;
    }
    public int getMoveDirection(int index) {
        return history.get(index).moveDirection;
    }

    /**
     * Maps a cell to a staggered grid point: even rows use x = column*2+1, odd rows x =
     * column*2+2, and y = row+1. Example: cell 5 (row 1, column 1) gives (4, 2) and cell 20 gives
     * (2, 6).
     */
    private Point getPoint(int pos) { //点をとる
        int row = pos / 4;
        int x,y;
        if (row%2 == 0) x = (pos%4) * 2 + 1;
        else x = (pos%4)*2 + 2;
        y = row+1;
        return new Point(x,y);
    }
    /**
     * Wall points lie on the grid frame at x 0 or 9 and y 0 or 8. Pairs 3/7 and 23/27 reflect
     * through a corner and get two points in travel order. Top wall x = from+toward+1, e.g. 1 and
     * 2 give (4,0); bottom wall x = from+toward-47, e.g. 24 and 25 give (2,8); side walls take the
     * larger cell's row as y, e.g. 0 and 8 give (0,2). Other pairs give an empty list.
     */
    private List<Point> getReflectionPoint(int from, int toward) { //反射ポイントをとる
        List<Point> pl = new ArrayList<>();

        if      ( from == 3 && toward == 7 ) {
            pl.add (new Point(8,0));
            pl.add (new Point(9,1));
        } else if ( from == 7 && toward == 3 ) {
            pl.add (new Point(9,1));
            pl.add (new Point(8,0));
        } else if ( from == 23 && toward == 27 ) {
            pl.add (new Point(9,7));
            pl.add (new Point(8,8));
        } else if ( from == 27 && toward == 23 ) {
            pl.add (new Point(8,8));
            pl.add (new Point(9,7));
        } else {
            int fromRow = from/4;
            int towardRow = toward/4;
            if (fromRow == 0 && towardRow == fromRow) { //上の壁の反射
                pl.add(new Point(from + toward + 1, 0));
            } else if (fromRow == 6 && towardRow == fromRow) { //下の壁の反射
                pl.add(new Point(from + toward - 47, 8));
            } else {
                int fromCol = from%4;
                int towardCol = toward %4;
                if (fromCol == 0 && towardCol == fromCol) { //左の壁の反射
                    int reflectRow;
                    if (from < toward) reflectRow = towardRow;
                    else reflectRow = fromRow;
                    pl.add(new Point(0, reflectRow));
                } else if (fromCol == 3 && towardCol == fromCol) { //右の壁の反射
                    int reflectRow;
                    if (from < toward) reflectRow = towardRow;
                    else reflectRow = fromRow;
                    pl.add(new Point(9, reflectRow));
                }
            }
        }

        return pl;
    }

    /**
     * Plays one move for the side to move through the public move, returning its result, or -1
     * when no candidate is found.
     */
    public int moveAI() {
        if (comLevel > 3) { // 高速評価
            // A local shadowing the field: the number of recorded moves, history.size()-1, which
            // can exceed the field after undo.
            int historyIndex = history.size()-1;
            int pos, dir;
            int search = (comLevel == 4? 3:5);
            // Retries random piece and blank pairs until getDirection finds a path between them;
            // for example 20 and 13 give direction 1.
            if (historyIndex == 0) {
                Random rand = new Random(System.currentTimeMillis());

                pos = NO_POS;
                dir = NO_POS;
                while(dir<0) {
                    pos = rand.nextInt(4) + 20 ;// 初手: 20〜23 の駒を 12〜15 の空白へ
                    dir = getDirection(pos, rand.nextInt(4) + 12) ;
                }
            } else {
                MoveAI ai = new MoveAI(evaluation);
                // Gets the board, side, check state and move count; a null candidate ends with -1.
                MoveAI.Candidate c = ai.getBestMove(actual.boardState, actual.player, actual.isChecked, actual.checkedPos, historyIndex, search);
                if (c == null) return -1;
                pos = c.getSrcPos();
                // move takes a direction, so the destination cell is converted back into one.
                dir = getDirection(pos, c.getDstPos());
            }
            return move(pos, dir);

        } else { // 従来の評価
            // A random piece from the filtered list is taken, then a random direction among those
            // tied for that piece's highest score.
            List<Score> list = getHighScores();
            if (list.size() == 0) return -1;

            Random rand = new Random();
            int index = rand.nextInt(list.size());

            int pos = list.get(index).position;
            int max = Integer.MIN_VALUE;
            for (int i = 0; i < DIR; i++) if (max < list.get(index).scores[i]) max = list.get(index).scores[i];
            List<Integer> dirList = new ArrayList<Integer>();
            for (int i = 0; i < DIR; i++)
                if (max == list.get(index).scores[i]) dirList.add(i);
            int dir = dirList.get(rand.nextInt(dirList.size()));

            return move(pos, dir);
        }
    }

    /**
     * max is the best of the four direction scores and is what getHighScores compares against its
     * threshold.
     */
    public class Score {
        public int position;
        public int scores[];
        public int max;
        public int destPos[];

        public Score(int position, int scores[], int destPos[]) {
            this.position = position;
            this.scores = scores.clone();
            this.destPos = destPos.clone();
            max = Integer.MIN_VALUE;
            for (int i = 0; i < DIR; i++) if (max < scores[i]) max = scores[i];
        }
    }

    private List<Score> getHighScores() {

        return getHighScores(actual);
    }
    /**
     * Candidates are the checked cells under check, else every piece of the side to move. Pieces
     * with no legal slide are dropped, the rest scored per direction, and only pieces whose max is
     * within 3-comLevel (at least 0) of the overall best survive. Example: best 7 keeps max 5 or
     * more at level 1, only 7 at level 3.
     */
    private List<Score> getHighScores(BoardStateContainer cont) {
        List<Score> scores = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();

        if (cont.isChecked) {
            for(int i=0; i< DIR; i++ ) if (cont.checkedPos[i] != NO_POS) positions.add(cont.checkedPos[i]);
        } else {
            for(int i=0; i< POS; i++) if (isPlayerDisc(cont, i)) positions.add(i);
        }

        boolean theLastOne = false;
        // From level 2 on, isLastOne is true when at most one of the mover's pieces remains on
        // cells 0 to 3 (white) or 24 to 27 (black).
        if (comLevel > 1) theLastOne = isLastOne(cont);

        for (int i=0; i<positions.size(); i++) {
            int destPos[] = getDestinationPos(cont, positions.get(i));
            int s[] = getScores(cont, positions.get(i), destPos);

            // Blocked directions hold Integer.MIN_VALUE, and four of them wrap to 0 (4 * -2^31);
            // real scores are at least 1 and fewer MIN_VALUE entries never sum to 0, so 0 means
            // the piece cannot move.
            if (! ( s[0]+s[1]+s[2]+s[3] == 0 ) ) {//移動できない場合の判定

                boolean territoryOnly = false;
                if (theLastOne) {
                    // For such a piece standing on an end row, every direction drops to
                    // Integer.MIN_VALUE, plus 24 where a destination exists, so it falls below any
                    // normally scored piece and survives the filter only if nothing else can move.
                    territoryOnly = isTerritory(positions.get(i));
                } // else comLevel = 1 または 最後の一つじゃない時;

                for (int j = 0; j < DIR; j++) {
                    if (territoryOnly) {
                        s[j] = Integer.MIN_VALUE;
                        if (destPos[j] != NO_POS) s[j] += 24;
                    } else {
                        // A slide that would check the opponent gains 1; willBeChecked is false
                        // for NO_POS, so blocked directions stay at MIN_VALUE.
                        if (willBeChecked(cont, positions.get(i), destPos[j])) s[j]++;
                    }
                }

                scores.add(new Score(positions.get(i), s, destPos));
            }
        }

        int maxMax = Integer.MIN_VALUE;
        for (int i = 0; i < scores.size(); i++) {
            if(scores.get(i).max > maxMax) maxMax = scores.get(i).max;
        }

        // Tolerance under the best max: 2 at level 1, 1 at level 2, 0 from level 3.
        int iMin = 3 - comLevel;
        if (iMin < 0) iMin = 0;
        for (Iterator<Score> ite = scores.iterator(); ite.hasNext();) {
            Score score = ite.next();
            if (score.max < maxMax - iMin) ite.remove();
        }
        return scores;
    }

    /**
     * Same walk as getMovablePositions with cont.player, writing NO_POS for a dead end, a return
     * to pos or a first blank that is not ahead.
     */
    private int[] getDestinationPos(BoardStateContainer cont, int pos) {
        int destPos[] = new int[DIR];
        for(int i=0; i< DIR; i++) {
            destPos[i] = NO_POS;
            int dir = i;
            int startpos = pos;

            while (cont.boardState[startpos] != BLANK) {
                int nextpos = transMatrixPosition[dir][startpos];
                int nextdir = transMatrixDirection[dir][startpos];


                if (nextpos == -1) {
                    destPos[i] = NO_POS; //移動できない
                    break;
                }
                if (nextpos == pos) {
                    destPos[i] = NO_POS; //移動できない
                    break;
                }
                if (cont.boardState[nextpos] == BLANK) {
                    if (isAdvance(pos, nextpos, cont.player)) {
                        destPos[i] = nextpos;
                    } else {
                        destPos[i] = NO_POS; //移動できない（前進じゃない）
                    }
                }

                startpos = nextpos;
                dir = nextdir;
            }
        }
        return destPos;
    }

    private int[] getScores(BoardStateContainer cont, int position, int destPos[]) {
        int scores[] = new int[DIR];
        for (int i = 0; i < DIR; i++) {
            if (destPos[i] != NO_POS) scores[i] = getScore(cont, position, destPos[i]);
            else scores[i] = Integer.MIN_VALUE;
        }
        return scores;
    }

    /**
     * Six minus rows crossed, plus 1 if the piece starts off both end rows and plus 1 if it lands
     * on one, giving 1 to 7. Example: 20 to 13 crosses two rows, 6-2 = 4, +1 since 20 is not an
     * end row, total 5.
     */
    private int getScore(BoardStateContainer cont, int from, int to) {
        int rowfrom = from / 4;
        int rowto = to / 4;
        int score = 6 - Math.abs(rowfrom-rowto);
        if (! isTerritory(from)) score++;
        if (isTerritory(to)) score++;
        return score;
    }

    /**
     * Moves only the piece on a copy and returns true at the first opponent neighbor that forms a
     * CHECKED pair with it and has a legal slide, the same test check() applies after a real move.
     */
    private boolean willBeChecked(BoardStateContainer cont, int from, int to) {
        if (from == NO_POS || to == NO_POS) return false;
        int oppcolor = PLAYER_BLACK;
        if (cont.player < PLAYER_BLACK) oppcolor = PLAYER_BLACK;
        else oppcolor = PLAYER_WHITE;
        BoardStateContainer copy = cont.clone();
        copy.boardState[to] = cont.boardState[from];
        copy.boardState[from] = BLANK;
        int[] neighbor =  getNeighbors(to);

        for (int i = 0; i < DIR; i++) {
            if (neighbor[i] != NO_POS) {
                if (copy.boardState[to] + copy.boardState[neighbor[i]] == CHECKED) {
                    boolean canMoveThere[] = getMovableDirections(copy, neighbor[i], oppcolor);
                    for (int j = 0; j < DIR; j++) {
                        if (canMoveThere[j]) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same test, but only for landing cells in rows 1 or 5; true when at least one neighbor is
     * checked and each checked neighbor lies on an end row, false as soon as one lies elsewhere.
     */
    private boolean willBeCheckedOnlyTerritory(BoardStateContainer cont, int from, int to) {
        if (from == NO_POS || to == NO_POS) return false;
        if (! isAheadOfTerritory(to)) return false;
        int oppcolor = PLAYER_BLACK;
        if (cont.player < PLAYER_BLACK) oppcolor = PLAYER_BLACK;
        else oppcolor = PLAYER_WHITE;
        BoardStateContainer copy = cont.clone();
        copy.boardState[to] = cont.boardState[from];
        copy.boardState[from] = BLANK;
        int[] neighbor =  getNeighbors(to);

        boolean rtn = false;
        for (int i = 0; i < DIR; i++) {
            if (neighbor[i] != NO_POS) {
                if (copy.boardState[to] + copy.boardState[neighbor[i]] == CHECKED) {
                    boolean canMoveThere[] = getMovableDirections(copy, neighbor[i], oppcolor);
                    for (int j = 0; j < DIR; j++) {
                        if (canMoveThere[j]) {
                            if (isTerritory(neighbor[i])) rtn = true;
                            else return false;
                        }
                    }
                }
            }
        }
        return rtn;
    }

    /**
     * Rows 1 and 5, the rows next to the end rows.
     */
    private boolean isAheadOfTerritory(int pos) {
        if (pos>=4 && pos<8) return true;
        if (pos>=20 && pos<24) return true;
        return false;
    }

    /**
     * The two end rows, cells 0 to 3 and 24 to 27; any other value, negative included, gives
     * false.
     */
    public boolean isTerritory(int pos) {
        if (pos >= 0 && pos < 4) return true;
        if (pos >= 24 && pos < 28) return true;
        return false;
    }

    /**
     * For white counts white pieces on cells 0 to 3, for black black pieces on 24 to 27; zero or
     * one gives true.
     */
    private boolean isLastOne(BoardStateContainer cont) {
        int count = 0;
        if (cont.player < PLAYER_BLACK) {
            for(int i=0; i<4; i++) {
                if (cont.boardState[i] != BLANK && cont.boardState[i] < BLACK_FEMALE) {
                    count++;
                }
            }
        } else {
            for(int i=24; i<28; i++) {
                if (cont.boardState[i] != BLANK && cont.boardState[i] > WHITE_MALE) {
                    count++;
                }
            }
        }
        if (count <= 1) return true;
        return false;
    }

    /**
     * True for a piece of the side to move, using the order of the piece codes.
     */
    private boolean isPlayerDisc(BoardStateContainer cont, int position) {
        if(cont.player < PLAYER_BLACK){
            if (cont.boardState[position] == BLANK) return false;
            if (cont.boardState[position] > WHITE_MALE) return false;
        } else {
            if (cont.boardState[position] == BLANK) return false;
            if (cont.boardState[position] < BLACK_FEMALE) return false;
        }
        return true;
    }

    /**
     * Read on each moveAI call, so a change applies from the next computer move.
     */
    public void setComputerLevel(int level) {
        comLevel = level;
    }

    /**
     * The point header comes from the last recorded entry even after stepping back. Each move line
     * shows its number, the side from the previous entry's player (Night for black), 1-based cells
     * and " c" if that move checked, e.g. " 1: Night (21 -> 14)". Returns null when no move is
     * recorded.
     */
    public String getHistoryString() {
        StringBuilder builder = new StringBuilder();
        int index = history.size()-1;
        builder.append(String.format("Point: Night:%d - Day:%d\n----------------------\n",
                getBlackPoints(history.get(index)), getWhitePoints(history.get(index))));

        if (history.size() <= 1) return null;

        for (int i = 1; i < history.size(); i++) {
            String str = "Day  ";
            if (history.get(i-1).player == PLAYER_BLACK) str = "Night";
            int from = history.get(i).previousPos+1;
            int to = history.get(i).latestPos+1;
            String check = "";
            if (history.get(i).isChecked) check = " c";
            builder.append(String.format("%2d: %s (%2d -> %2d)%s\n",i, str, from, to, check));
        }

        return new String(builder);
    }
    /**
     * One 1-based "from>to" line per recorded move, e.g. "21>14" for 20 to 13, in the format
     * loadHistoryStringShort reads; null when no move is recorded.
     */
    public String getHistoryStringShort() {
        StringBuilder builder = new StringBuilder();

        if (history.size() <= 1) return null;

        for (int i = 1; i < history.size(); i++) {
            int from = history.get(i).previousPos+1;
            int to = history.get(i).latestPos+1;
            builder.append(String.format("%d>%d\n",from, to));
        }

        return new String(builder);
    }

    /**
     * Resets the board, then replays each line through getDirection and move, so the rows must
     * form a legal sequence from the start. Example: "21>14" gives from 20 and to 13; getDirection
     * finds direction 1 and move slides the piece there.
     */
    public int loadHistoryStringShort(String text) {
        // returns the row which failed to load,
        // or the number of rows when all rows were loaded.

        String hist[] = text.split("\n");

        // split drops trailing empty strings, so the final newline from getHistoryStringShort adds
        // no row; a line ending in "\r" fails at parseInt.
        initBoard();

        for(int i=0; i<hist.length; i++) {
            String moves[] = hist[i].split(">");

            if (moves.length != 2) return i;
            // A field that is not a number, or no cell, fails its row.
            int from, to;
            try {
                from = Integer.parseInt(moves[0]) - 1;
                to = Integer.parseInt(moves[1]) - 1;
            } catch (NumberFormatException e) {
                return i;
            }

            if (from < 0 || from >= POS) return i;
            // No upper bound is checked on to: table entries lie in 0 to 27 or -1, so a larger
            // value never matches and getDirection returns -1.
            if (to < 0) return i;

            int dir = getDirection(from, to);
            if (dir < 0) return i;

            // A line that move() rejects fails too; the board keeps the rows before it.
            if (move(from, dir) < 0) return i;
        }

        return hist.length;
    }

    public int getDirection(int pos1, int pos2) {
        return getDirection(actual, pos1, pos2, actual.player);
    }
    /**
     * Walks each direction as getMovableDirections does and returns the first whose path reaches
     * pos2 at or before its first blank, without testing whether the slide is ahead; -1 if none
     * matches or pos1 is blank.
     */
    private int getDirection(BoardStateContainer cont, int pos1, int pos2, int player) {
        for(int i=0; i<DIR; i++) {
            int dir = i;
            int startpos = pos1;

            while (cont.boardState[startpos] != BLANK) {
                int nextpos = transMatrixPosition[dir][startpos];
                int nextdir = transMatrixDirection[dir][startpos];

                if (nextpos == -1 || nextpos == pos1) break;
                if (nextpos == pos2) return i;

                startpos = nextpos;
                dir = nextdir;
            }
        }
        return -1;
    }

    /**
     * Hands the stream to the Evaluation object that each MoveAI built in moveAI receives.
     */
    public void loadEvalValues(InputStream is) {
        evaluation.loadEvalDat(is);
    }

}
