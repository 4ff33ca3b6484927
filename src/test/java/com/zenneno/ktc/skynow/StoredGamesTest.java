/*
 * Tests the games kept on the device, with Robolectric and Realm. MainActivity plays records on
 * its board, and the results menu starts ResultsActivity, which the test builds itself from the
 * intent main recorded. The tests check the order of the list, that a tapped game loads back onto
 * the board, the rules for deleting, the card tint when a holder is bound again, and the Realm
 * migration that is registered. Helpers read rows as RecyclerView children, tap them with real
 * touch events and press the positive button of the newest dialog, idling the main looper so that
 * posted work runs before each assertion.
 */
package com.zenneno.ktc.skynow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmSchema;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class StoredGamesTest {

    private MainActivity main;
    private BoardView board;

    @Before
    public void start() {
        // Every test starts with no stored games, and the row and store counts asserted below rely
        // on that.
        Boards.clearStoredGames();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        board = main.findViewById(R.id.boardView);
    }

    private void play(String record) {
        Boards.play(board, board, record, 1);
    }

    /**
     * Robolectric does not launch the started activity, so the test builds ResultsActivity from
     * main's recorded intent and idles so its list is filled.
     */
    private ResultsActivity openResults() {
        shadowOf(main).clickMenuItem(R.id.menu_item_results);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    private static RecyclerView list(ResultsActivity results) {
        return results.findViewById(R.id.resultsView);
    }

    private static String rowText(ResultsActivity results, int row, int id) {
        return ((TextView) list(results).getChildAt(row).findViewById(id)).getText().toString();
    }

    private static boolean rowShows(ResultsActivity results, int row, int id) {
        return list(results).getChildAt(row).findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The touch goes through the list's dispatchTouchEvent at the child's centre (child left and
     * top are in the list's frame), so anything listening on the RecyclerView sees a tap, with the
     * up event 50 ms after the down.
     */
    private static void tapRow(ResultsActivity results, int row) {
        RecyclerView list = list(results);
        View child = list.getChildAt(row);
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts every GameResult in the default Realm, finished or not.
     */
    private static int storedGames() {
        return Realm.getDefaultInstance().where(GameResult.class).findAll().size();
    }

    @Test
    public void playedGamesAreListedAndATapPutsOneBackOnTheBoard() {
        // The first game is played to its end; the second, one move long, is the one in play.
        play(BoardModelTest.DAY_WINS);
        shadowOf(main).clickMenuItem(R.id.menu_item_new_game);
        play("17>16");

        ResultsActivity results = openResults();
        assertEquals(2, list(results).getChildCount());
        assertEquals("0 - 0", rowText(results, 0, R.id.txtPointLabel));   // newest first
        // Only the game in play shows the playing label.
        assertTrue(rowShows(results, 0, R.id.txtPlaying));
        assertEquals("2 - 4", rowText(results, 1, R.id.txtPointLabel));
        assertFalse(rowShows(results, 1, R.id.txtPlaying));
        assertTrue(rowShows(results, 1, R.id.imgDayWin));

        // Tapping the finished game ends ResultsActivity with a result intent.
        tapRow(results, 1);
        assertTrue(results.isFinishing());
        // That result is handed to main by hand; the test does not rely on Robolectric to deliver
        // it.
        shadowOf(main).receiveResult(new Intent(main, ResultsActivity.class), Activity.RESULT_OK,
                shadowOf(results).getResultIntent());

        assertEquals("Day - Win", ((TextView) main.findViewById(R.id.txtTop)).getText().toString());
        // The reloaded game is the first one stored, with id 1.
        assertEquals(1, SkyNowApplication.getInstance().getGameResultID());
        shadowOf(main).clickMenuItem(R.id.menu_item_new_game);
        shadowOf(main).clickMenuItem(R.id.menu_item_results);
        ResultsActivity again = Robolectric.buildActivity(ResultsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Three rows are expected after one more new game.
        assertEquals(3, list(again).getChildCount());
    }

    @Test
    public void deletingNeverTouchesTheCurrentGame() {
        play(BoardModelTest.DAY_WINS);                                  // 1: finished
        shadowOf(main).clickMenuItem(R.id.menu_item_new_game);
        play("17>16");                                                   // 2: unfinished
        shadowOf(main).clickMenuItem(R.id.menu_item_new_game);
        play("18>14");                                                   // 3: current
        ResultsActivity results = openResults();

        // This removes game 2 but keeps game 3, which is unfinished too but is the game in play,
        // so 2 games remain.
        shadowOf(results).clickMenuItem(R.id.menu_item_results_delete_not_completed);
        confirm();
        assertEquals(2, storedGames());
        // Row 0 is the current game and row 1 the finished one.
        assertEquals("2 - 4", rowText(results, 1, R.id.txtPointLabel));

        // Choosing the game in play and confirming is refused with a toast and deletes nothing.
        shadowOf(results).clickMenuItem(R.id.menu_item_results_delete_selected);
        tapRow(results, 0);
        confirm();
        assertEquals("The game in play cannot be deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, storedGames());
        // This deletes the finished game in row 1.
        shadowOf(results).clickMenuItem(R.id.menu_item_results_delete_selected);
        tapRow(results, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();   // the row goes; no new layout yet
        tapRow(results, 0);                              // so this row has no place
        // The tap lands on a row whose position is gone, and it must not open a game.
        assertFalse(results.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        // Only the game in play is left.
        assertEquals(1, storedGames());

        // A new game makes another game current, and delete all is expected to leave just that one
        // stored and the activity open.
        shadowOf(main).clickMenuItem(R.id.menu_item_new_game);
        shadowOf(results).clickMenuItem(R.id.menu_item_results_delete_all);
        confirm();
        assertEquals(1, storedGames());
        assertFalse(results.isFinishing());
    }

    private static void store(long id, int playMode, int winner) {
        GameResult game = new GameResult();
        game.setID(id);
        game.setPlayMode(playMode);
        game.setWinner(winner);
        game.updateDate(new Date());
        // copyToRealmOrUpdate inserts the game or, if the id is already stored, replaces it.
        Realm.getDefaultInstance().executeTransaction(realm -> realm.copyToRealmOrUpdate(game));
    }

    @Test
    public void aReusedCardTakesTheTintOfItsNewRow() {
        store(2, 0, BoardModel.PLAYER_BLACK);          // the human beat the computer: tinted
        store(3, 2, BoardModel.PLAYER_WHITE);          // two people: no side to tint
        ResultsActivity results = openResults();
        GameResultAdapter adapter = (GameResultAdapter) list(results).getAdapter();
        // A holder made by hand is bound to two rows in turn, as recycling would do.
        GameResultAdapter.ResultsViewHolder card = adapter.onCreateViewHolder(list(results), 0);

        // Position 1 holds game 2 and position 0 holds game 3; binding the white row second checks
        // that the earlier tint is overwritten.
        adapter.onBindViewHolder(card, 1);
        assertEquals(Color.parseColor("#FFE4E1"), card.card.getCardBackgroundColor().getDefaultColor());
        adapter.onBindViewHolder(card, 0);
        assertEquals(Color.WHITE, card.card.getCardBackgroundColor().getDefaultColor());
    }

    @Test
    public void migrationIsRegisteredAndAddsWhatOlderStoresLack() {
        // The default configuration is expected at schema version 2 with GameResultMigration set.
        assertEquals(2, Realm.getDefaultConfiguration().getSchemaVersion());
        assertTrue(Realm.getDefaultConfiguration().getMigration() instanceof GameResultMigration);

        // A version-0 schema with only id and winner must gain all four name and time fields when
        // migrated from 0 to 2.
        RealmSchema version0 = new RealmSchema();
        version0.create("GameResult").addField("id", long.class).addField("winner", int.class);
        new GameResultMigration().migrate(new DynamicRealm(version0), 0, 2);
        for (String field : new String[] {"nightName", "dayName", "nightTime", "dayTime"}) {
            assertTrue(field, version0.get("GameResult").hasField(field));
        }

        // A version-1 schema that already has both names must gain only the two time fields.
        RealmSchema version1 = new RealmSchema();
        version1.create("GameResult").addField("nightName", String.class).addField("dayName", String.class);
        new GameResultMigration().migrate(new DynamicRealm(version1), 1, 2);   // adds no name twice
        assertTrue(version1.get("GameResult").hasField("nightTime"));
        assertTrue(version1.get("GameResult").hasField("dayTime"));
    }
}
