/*
 * Holds the state of one online table as a plain value object: its side, a
 * position/direction/index triple, a status code, password protection, the opponent's name, each
 * side's remaining time in milliseconds and the game notation. Every constructor ends in the
 * five-argument init, which resets position and direction to -1, index to 0 and status to
 * STATE_WAITING, and starts the day clock at the night clock's value. After that, setters change
 * single fields, setPosDir writes three at once and changeStatus moves the status.
 */
package com.zenneno.ktc.skynow;

public class OnlineTableState {
    /**
     * Values for status; init always starts at STATE_WAITING, and changeStatus stores any int
     * without checking it against these.
     */
    public final static int STATE_WAITING   = 0;
    public final static int STATE_PLAYING   = 1;
    public final static int STATE_ENDGAME   = 2;
    public final static int STATE_NOTHING   = -1;

    private int player;
    private int position;
    private int direction;
    private int index;
    private int status;         // Table status
    private boolean isPrivate;  // True if the table is protected by a password
    private String password;          // Table password
    private String opponent;    // Opponent name (user name)
    /**
     * A negative value, as init(int) sets with -1L, shows as N/A in the waiting list and is
     * replaced by a default game time when a table is tapped.
     */
    private long remainingTimeNight;    // Remaining time of the night player [ms]
    private long remainingTimeDay;

    private String gameNotation;  // Game notation data

    /**
     * The no-argument constructor is the one Firestore's toObject needs to build this class from a
     * table document.
     */
    public OnlineTableState() { init(); }
    public OnlineTableState(int _player) { init(_player); }
    /**
     * Game notation starts empty, and the day clock gets the same starting time as the night
     * clock.
     */
    public OnlineTableState(int _player, boolean _isPrivate, String _password, long _remainingTimeNight) {
        init(_player, _isPrivate, _password, _remainingTimeNight, "");
    }

    /**
     * The table's player starts as night; the status starts as STATE_WAITING.
     */
    public void init() { init(BoardModel.PLAYER_BLACK); }
    /**
     * -1L leaves the table without a set game time; the table is public with an empty password.
     */
    public void init(int _player) { init(_player, false, "", -1L, ""); }
    public void init(int _player, boolean _isPrivate, String _password, long _remainingTimeNight, String _gameNotation) {
        player          = _player;
        position        = -1;
        direction       = -1;
        index           = 0;
        status          = STATE_WAITING;
        isPrivate       = _isPrivate;
        password        = _password;
        opponent        = "";
        remainingTimeNight       = _remainingTimeNight;
        // Both sides start with equal time, so callers pass only one time value.
        remainingTimeDay = _remainingTimeNight;
        gameNotation    = _gameNotation;
    }

    public int getPlayer () { return player; }
    public int getPosition () { return position; }
    public int getDirection () { return direction; }
    public int getIndex () { return index; }
    public int getStatus() { return status; }
    public boolean getIsPrivate() { return isPrivate; }
    public String getPassword() { return password; }
    public String getOpponent() { return opponent; }
    public long getRemainingTimeNight() { return remainingTimeNight; }
    public long getRemainingTimeDay() { return remainingTimeDay; }
    public String getGameNotation() { return gameNotation; }

    /**
     * The argument order differs from the field order: index comes first, then position and
     * direction.
     */
    public void setPosDir(int _index, int _position, int _direction) {
        this.position = _position;
        this.direction = _direction;
        this.index = _index;
    }

    public void changeStatus(int _status) {
        this.status = _status;
    }

    public void setPlayer(int _player) {this.player = _player; }
    public void setOpponent(String _opponent) { opponent = _opponent; }
    public void setRemainingTimeNight(long remainingTime) { remainingTimeNight = remainingTime; }
    public void setRemainingTimeDay(long remainingTime) { remainingTimeDay = remainingTime; }
    public void setGameNotation(String _gameNotation) { gameNotation = _gameNotation; }

}
