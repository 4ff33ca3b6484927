/*
 * Robolectric tests that MainActivity plays against the computer and picks up changed settings.
 * Each test first writes default shared preferences, then builds the activity, so the settings are
 * in place before the activity reads them. Moves made by the computer are counted through the
 * Realm record whose id the application holds, and the tests poll with Boards.waitFor until the
 * expected count appears. The settings test goes through SettingsActivity and then pauses and
 * resumes the main screen before checking what the board draws.
 */
package com.zenneno.ktc.skynow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.zenneno.ktc.skynow.Boards.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComputerAndSettingsTest {

    /**
     * Runs before every test so that games stored by an earlier test do not affect the move counts
     * read from Realm.
     */
    @Before
    public void clear() {
        Boards.clearStoredGames();
    }

    /**
     * Booleans are stored as booleans; any other value is cast to String, so another type would
     * throw ClassCastException. commit() writes synchronously, so the value is stored before the
     * next line builds or drives an activity.
     */
    private static void setPreference(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    /**
     * Finds the GameResult whose id the application currently holds and returns the length of its
     * kifu, which is the number of moves made so far.
     */
    private static int storedMoves() {
        long id = SkyNowApplication.getInstance().getGameResultID();
        return Realm.getDefaultInstance().where(GameResult.class).equalTo("id", id).findFirst().getKifu().size();
    }

    @Test
    public void computerAnswersAHumanMoveWithHeuristicsAndWithTheSearch() throws Exception {
        setPreference("play_mode", "0");
        setPreference("com_level", "2");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BoardView board = activity.findViewById(R.id.boardView);

        // The level is changed between games, and the label check shows that a new game reads
        // com_level afresh rather than keeping the value from setup.
        for (String level : new String[] {"2", "4"}) {
            setPreference("com_level", level);
            shadowOf(activity).clickMenuItem(R.id.menu_item_new_game);
            assertEquals("Computer Lv" + level, text(activity, R.id.txtLevelTop));
            assertEquals("Human", text(activity, R.id.txtLevelBtm));

            Boards.swipe(board, 16, BoardModel.DIR_TOP_RIGHT);
            // The human's swipe is the first move, so two stored moves mean the computer has
            // answered.
            Boards.waitFor(() -> storedMoves() == 2);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.imgBtm).getVisibility());
        }
    }

    @Test
    public void computerMovesFirstAsNightAndIgnoresTouchesMeanwhile() throws Exception {
        setPreference("play_mode", "1");
        setPreference("com_level", "5");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BoardView board = activity.findViewById(R.id.boardView);
        assertEquals("Computer Lv5", text(activity, R.id.txtLevelBtm));

        // The assertion runs straight after the swipe, so it shows that the touch stored nothing
        // while the computer was to move first.
        Boards.swipe(board, 16, BoardModel.DIR_TOP_RIGHT);    // not the human's turn
        assertEquals(0, storedMoves());
        Boards.waitFor(() -> storedMoves() == 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgTop).getVisibility());
    }

    @Test
    public void changedSettingsReachTheBoard() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        BoardView board = activity.findViewById(R.id.boardView);
        // These are half of the cell width and height that MainActivityTest uses (width / 10,
        // height / 9), so the point lies inside the top-left cell. For example, a 400 × 360 board
        // gives (20, 20).
        int cornerX = board.getWidth() / 20;
        int cornerY = board.getHeight() / 18;
        assertEquals(Color.rgb(0, 0, 0x80), Boards.pixel(board, cornerX, cornerY));   // outline star

        shadowOf(activity).clickMenuItem(R.id.menu_item_settings);
        // Robolectric does not launch the started activity, so the intent is captured and
        // SettingsActivity is built from it by hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        androidx.preference.CheckBoxPreference easyStar = fragment.findPreference("easy_star");
        assertNotNull(fragment.findPreference("movingPath_waiting"));
        assertNotNull(fragment.findPreference("kifu_style_long"));
        easyStar.performClick();
        setPreference("movingPath_waiting", "500");
        // Pausing and resuming the main screen is what lets the new star style and path delay
        // reach the board checked below.
        controller.pause().resume();

        assertEquals(Color.rgb(255, 215, 0), Boards.pixel(board, cornerX, cornerY));  // filled star
        Boards.swipe(board, 16, BoardModel.DIR_TOP_RIGHT);
        // Draws the board once while the path is still shown, before the clock is advanced.
        Boards.cellColor(board, 12);
        // 600 ms is longer than the 500 ms set above but shorter than the 2100 ms other tests wait
        // under the default setting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Color.BLACK, Boards.cellColor(board, 12));   // path gone after 500 ms
    }

    @Test
    public void onTheRotatedBoardASwipeMovesTheDiscTheWayItIsDrawn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BoardView board = activity.findViewById(R.id.boardView);

        shadowOf(activity).clickMenuItem(R.id.menu_item_rotate);
        assertEquals("Night", text(activity, R.id.txtTop));
        // After the rotation, each Boards helper is passed true for this board.
        assertEquals(Color.BLACK, Boards.cellColor(board, 16, true));
        Boards.swipe(board, 16, BoardModel.DIR_BTM_LEFT, true);   // towards the Day side as drawn
        Boards.cellColor(board, 12, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

        assertEquals(Color.BLACK, Boards.cellColor(board, 12, true));
        // Cell 16 is no longer black, so the disc left it rather than being copied.
        assertFalse(Color.BLACK == Boards.cellColor(board, 16, true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgBtm).getVisibility());  // Day's turn
        assertEquals("Day", text(activity, R.id.txtBtm));
        assertTrue(text(activity, R.id.txtLevelBtm).length() > 0);
    }
}
