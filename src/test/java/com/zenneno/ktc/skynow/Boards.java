package com.zenneno.ktc.skynow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import io.realm.Realm;

/** What the tests do to a board as a user would: swipe a disc, look at a pixel. */
final class Boards {
    private Boards() {
    }

    /** Swipes the disc drawn at model cell pos towards dir (0 up-left ... 3 down-left) on screen. */
    static void swipe(BoardView view, int pos, int dir, boolean inverted) {
        float cw = view.getWidth() / 10f;
        float ch = view.getHeight() / 9f;
        int col = (pos % 4) * 2 + (pos / 4) % 2 + 1;
        int row = pos / 4 + 1;
        if (inverted) {
            col = 9 - col;
            row = 8 - row;
        }
        float x = (col + 0.5f) * cw;
        float y = (row + 0.5f) * ch;
        float dx = (dir == 1 || dir == 2 ? 2 : -2) * ch;
        float dy = (dir == 2 || dir == 3 ? 2 : -2) * ch;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    static void swipe(BoardView view, int pos, int dir) {
        swipe(view, pos, dir, false);
    }

    /** The colour at the centre of model cell pos, as the view draws it now. */
    static int cellColor(BoardView view, int pos) {
        float cw = view.getWidth() / 10f;
        float ch = view.getHeight() / 9f;
        int col = (pos % 4) * 2 + (pos / 4) % 2 + 1;
        return pixel(view, (int) ((col + 0.5f) * cw), (int) ((pos / 4 + 1.5f) * ch));
    }

    static int pixel(BoardView view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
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
