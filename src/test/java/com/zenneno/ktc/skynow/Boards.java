package com.zenneno.ktc.skynow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import io.realm.Realm;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests do to a board as a user would: swipe a disc, look at a pixel. */
final class Boards {
    private Boards() {
    }

    /** The text that a screen's TextView shows. */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The centre of model cell pos on screen: x, y. */
    static float[] center(BoardView view, int pos, boolean inverted) {
        int col = (pos % 4) * 2 + (pos / 4) % 2 + 1;
        int row = pos / 4 + 1;
        if (inverted) {
            col = 9 - col;
            row = 8 - row;
        }
        return new float[] {(col + 0.5f) * view.getWidth() / 10f, (row + 0.5f) * view.getHeight() / 9f};
    }

    /** Swipes the disc drawn at model cell pos towards screen direction dir (0 up-left ... 3 down-left). */
    static void swipe(BoardView view, int pos, int dir, boolean inverted) {
        float[] c = center(view, pos, inverted);
        float d = 2 * view.getHeight() / 9f;
        float dx = (dir == 1 || dir == 2) ? d : -d;
        float dy = (dir == 2 || dir == 3) ? d : -d;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c[0], c[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, c[0] + dx, c[1] + dy, 0));
    }

    static void swipe(BoardView view, int pos, int dir) {
        swipe(view, pos, dir, false);
    }

    /** The colour at the centre of model cell pos, as the view draws it now. */
    static int cellColor(BoardView view, int pos, boolean inverted) {
        float[] c = center(view, pos, inverted);
        return pixel(view, (int) c[0], (int) c[1]);
    }

    static int cellColor(BoardView view, int pos) {
        return cellColor(view, pos, false);
    }

    static int pixel(BoardView view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    /**
     * Swipes the moves of a short record ("from>to" lines, 1-based), from move first on: Night's
     * on one board and Day's on the other (the same board for two people on one device).
     */
    static void play(BoardView night, BoardView day, String record, int first) {
        BoardModel mirror = new BoardModel();
        mirror.loadHistoryStringShort(record);
        BoardModel replay = new BoardModel();
        for (int i = 1; i <= mirror.getHistoryIndex(); i++) {
            BoardView mover = replay.getPlayer() == BoardModel.PLAYER_BLACK ? night : day;
            replay.move(mirror.getPreviousPos(i), mirror.getMoveDirection(i));
            if (i < first) continue;
            swipe(mover, mirror.getPreviousPos(i), mirror.getMoveDirection(i));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until the condition holds: the computer thinks on its own thread. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void clearStoredGames() {
        Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.where(GameResult.class).findAll().deleteAllFromRealm();
            }
        });
    }
}
