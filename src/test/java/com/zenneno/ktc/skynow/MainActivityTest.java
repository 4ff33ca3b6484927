/*
 * Robolectric tests of the two-person board in MainActivity. Before each test, stored games are
 * cleared and a fresh activity is built. Each test then swipes on the BoardView through Boards and
 * reads back pixel colours, the labels and the two turn markers. The text and shown helpers read a
 * view of that activity.
 */
package com.zenneno.ktc.skynow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private MainActivity activity;
    private BoardView board;

    @Before
    public void start() {
        Boards.clearStoredGames();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        board = activity.findViewById(R.id.boardView);
    }

    private String text(int id) {
        return Boards.text(activity, id);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startShowsTheStartPositionWithNightToMove() {
        // Cells 0 and 8 hold white (Day) discs and cells 16 and 24 hold black (Night) discs, with
        // Day's labels on top.
        assertEquals(Color.WHITE, Boards.cellColor(board, 0));
        assertEquals(Color.WHITE, Boards.cellColor(board, 8));
        assertEquals(Color.BLACK, Boards.cellColor(board, 16));
        assertEquals(Color.BLACK, Boards.cellColor(board, 24));
        assertEquals("Night", text(R.id.txtBtm));
        assertEquals("Day", text(R.id.txtTop));
        assertEquals("Human", text(R.id.txtLevelBtm));
        assertTrue(shown(R.id.imgBtm));
        assertFalse(shown(R.id.imgTop));
    }

    @Test
    public void legalSwipeMovesTheDiscAndPassesTheTurn() {
        Boards.swipe(board, 16, BoardModel.DIR_TOP_RIGHT);
        Boards.cellColor(board, 12);                                          // drawn with its path,
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));   // which is then gone

        assertEquals(Color.BLACK, Boards.cellColor(board, 12));
        // The top marker showing and the bottom one hidden means Day is now to move.
        assertTrue(shown(R.id.imgTop));
        assertFalse(shown(R.id.imgBtm));
    }

    @Test
    public void illegalSwipesAreIgnored() {
        Boards.swipe(board, 24, BoardModel.DIR_BTM_LEFT);   // backwards, off the board
        Boards.swipe(board, 8, BoardModel.DIR_BTM_LEFT);    // a Day disc on Night's turn

        assertEquals(Color.BLACK, Boards.cellColor(board, 24));
        assertEquals(Color.WHITE, Boards.cellColor(board, 8));
        assertTrue(shown(R.id.imgBtm));
    }

    @Test
    public void movingPathIsShownThenCleared() {
        // Two cell widths across and five cell heights down on a 10 by 9 grid. For example, a 500
        // × 450 board gives (100, 250).
        int corner = (int) (board.getWidth() / 10f * 2);    // where cells 16 and 12 meet
        int y = (int) (board.getHeight() / 9f * 5);
        Boards.swipe(board, 16, BoardModel.DIR_TOP_RIGHT);
        // Read straight after the swipe, while the path is still drawn.
        int withPath = Boards.pixel(board, corner, y);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

        // The path pixel is reddish with almost no blue; after 2100 ms the same spot reads as
        // black.
        assertTrue(Color.red(withPath) > 0x60 && Color.blue(withPath) < 0x20);
        assertEquals(Color.BLACK, Boards.pixel(board, corner, y));
    }

    @Test
    public void twoPeopleSwipeAGameToItsWinner() {
        // The same board takes both sides' swipes, starting from the first move of the record.
        Boards.play(board, board, BoardModelTest.DAY_WINS, 1);

        assertEquals("Night", text(R.id.txtBtm));
        assertEquals("Day - Win", text(R.id.txtTop));
        // The end of the game is announced in an alert dialog, which is read as the latest one
        // shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Day wins!", shadowOf(dialog).getMessage().toString());
        Boards.swipe(board, 16, BoardModel.DIR_TOP_RIGHT);              // nothing moves after
        assertEquals("Day - Win", text(R.id.txtTop));
    }
}
