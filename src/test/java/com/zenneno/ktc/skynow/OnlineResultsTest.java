/*
 * Exercises the online game-results screen under Robolectric. Before each test, 65 games are
 * recorded through an OnlineManager, an activity is opened through the Lobby for the user "h64",
 * and the results list is opened from its menu. The tests then check four things: paging newest
 * first, what each card shows, stepping through a finished game and sending its record as text,
 * and leaving while a page request is still queued. Lobby.idle() follows each menu click so that
 * queued main-thread work has run before anything is asserted, and Lobby.close() runs after every
 * test.
 */
package com.zenneno.ktc.skynow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnlineResultsTest {

    private final Lobby lobby = new Lobby();
    private OnlineActivity device;

    /** Games recorded as the owner's device records them: g0 oldest ... g64 newest. */
    @Before
    public void record() {
        OnlineManager manager = new OnlineManager(null);
        // Sixty-two identical games g0 to g61 fill the pages; with the three below the total is
        // 65, which splits into the pages 1-30, 31-60 and 61-65.
        for (int i = 0; i < 62; i++) {
            manager.recordGameResults("g" + i, 60000, 4, "h" + i, 70000, 1, false, "17>16\n", 300000);
        }
        // The cards test expects this game (night time 0) to read "Time up" and g63 (empty record)
        // to read "Disconnected".
        manager.recordGameResults("g62", 0, 1, "h62", 5000, 2, true, "17>16\n", 300000);
        manager.recordGameResults("g63", 9000, 1, "h63", 5000, 2, true, "", 600000);
        // Read as row 0: 1000 ms shows as "00:01", 300000 ms as "5 min", and the points as "2 -
        // 4"; the DAY_WINS record is what the short-style send returns.
        manager.recordGameResults("g64", 1000, 2, "h64", 2000, 4, true, BoardModelTest.DAY_WINS, 300000);
        Lobby.idle();
        // The user is "h64", the Day side of g64, so the newest card is this user's own win.
        device = lobby.open("h64");
        // The first page has loaded by the time each test starts.
        shadowOf(device).clickMenuItem(R.id.menu_item_game_results_list);
        Lobby.idle();
    }

    @After
    public void close() {
        lobby.close();
    }

    private String text(int id) {
        return Boards.text(device, id);
    }

    private RecyclerView list() {
        return device.findViewById(R.id.onlineGameResultsListView);
    }

    /**
     * The row is a child index of the laid-out RecyclerView, not an adapter position; the two
     * match here only because the list sits at its top.
     */
    private String cardText(int row, int id) {
        return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
    }

    private void menu(int id) {
        shadowOf(device).clickMenuItem(id);
        Lobby.idle();
    }

    @Test
    public void resultsArePagedNewestFirstInThirties() {
        assertEquals("Total: 65", text(R.id.txtOnlineGameResultsTotalCount));
        assertEquals("(1 - 30)", text(R.id.txtOnlineGameResultsPageCount));
        assertEquals(30, list().getAdapter().getItemCount());
        assertEquals("g64", cardText(0, R.id.txtNightName));

        menu(R.id.menu_item_game_results_forward);
        assertEquals("(31 - 60)", text(R.id.txtOnlineGameResultsPageCount));
        // The second page starts 30 games below the newest: 64 - 30 = 34, so g34.
        assertEquals("g34", cardText(0, R.id.txtNightName));
        menu(R.id.menu_item_game_results_forward);
        assertEquals("(61 - 65)", text(R.id.txtOnlineGameResultsPageCount));
        // The last page holds 65 - 60 = 5 games.
        assertEquals(5, list().getAdapter().getItemCount());
        menu(R.id.menu_item_game_results_forward);                    // no page after the last
        assertEquals("(61 - 65)", text(R.id.txtOnlineGameResultsPageCount));
        // Going back reloads the earlier page with the same first card, g34.
        menu(R.id.menu_item_game_results_back);
        assertEquals("(31 - 60)", text(R.id.txtOnlineGameResultsPageCount));
        assertEquals("g34", cardText(0, R.id.txtNightName));
        menu(R.id.menu_item_game_results_back_to_first);
        assertEquals("(1 - 30)", text(R.id.txtOnlineGameResultsPageCount));
    }

    @Test
    public void cardsShowWinnerTintTimesAndHowTheGameEnded() {
        View won = list().getChildAt(0);                                // this user's win
        assertEquals(View.VISIBLE, won.findViewById(R.id.imgDayWin).getVisibility());
        // Row 0 is tinted because this user won it; row 1 stays white.
        assertEquals(Color.parseColor("#FFE4E1"),
                ((CardView) won).getCardBackgroundColor().getDefaultColor());
        assertEquals("2 - 4", cardText(0, R.id.txtPointLabel));
        assertEquals("00:01", cardText(0, R.id.txtNightTime));
        assertEquals("5 min", cardText(0, R.id.txtDefaultGameTime));
        // A normally finished game hides its end-state label.
        assertEquals(View.INVISIBLE, won.findViewById(R.id.txtEndGameState).getVisibility());
        assertEquals("Disconnected", cardText(1, R.id.txtEndGameState));
        assertEquals(Color.WHITE, ((CardView) list().getChildAt(1)).getCardBackgroundColor().getDefaultColor());
        assertEquals("Time up", cardText(2, R.id.txtEndGameState));
    }

    @Test
    public void aFinishedGameIsSteppedThroughAndSent() throws Exception {
        // Tapping the newest card opens g64 for stepping through its moves.
        list().getChildAt(0).performClick();
        Lobby.idle();
        assertEquals("g64", text(R.id.txtLevelBtm));
        assertEquals(View.VISIBLE, device.findViewById(R.id.imgBtm).getVisibility());   // after Day's last
        // Each step is expected to switch which of imgTop and imgBtm is visible.
        menu(R.id.menu_item_back);
        assertEquals(View.VISIBLE, device.findViewById(R.id.imgTop).getVisibility());
        menu(R.id.menu_item_back_to_first);
        assertEquals(View.VISIBLE, device.findViewById(R.id.imgBtm).getVisibility());
        menu(R.id.menu_item_forward);
        assertEquals(View.VISIBLE, device.findViewById(R.id.imgTop).getVisibility());
        menu(R.id.menu_item_forward_to_end);

        // Registers an activity that takes ACTION_SEND with text/plain, so the send intent
        // resolves in Robolectric's package manager and can be read back with
        // getNextStartedActivity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(
                new ComponentName("org.example.mail", "org.example.mail.Send"));
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(
                new ComponentName("org.example.mail", "org.example.mail.Send"), filter);
        device.findViewById(R.id.btnKifuSend).performClick();
        String sent = shadowOf(device).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // Long style gives name and point header lines followed by numbered moves; the last move
        // is number 54.
        assertTrue(sent.startsWith("Night: g64\nDay  : h64\nPoint: Night:2 - Day:4\n"));
        assertTrue(sent.endsWith("54: Day   (22 -> 25)\n"));

        // commit() writes synchronously, so the next click already reads the short style, and that
        // style sends the recorded string unchanged.
        PreferenceManager.getDefaultSharedPreferences(device).edit().putBoolean("kifu_style_long", false).commit();
        device.findViewById(R.id.btnKifuSend).performClick();
        assertEquals(BoardModelTest.DAY_WINS,
                shadowOf(device).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Back returns to the results list, which still counts 65 games.
        device.getOnBackPressedDispatcher().onBackPressed();
        Lobby.idle();
        assertEquals("Total: 65", text(R.id.txtOnlineGameResultsTotalCount));
    }

    @Test
    public void leavingWhileAPageIsOnItsWay() {
        // There is no idle after the click, so the page load is still queued when back is pressed.
        shadowOf(device).clickMenuItem(R.id.menu_item_game_results_forward);
        device.getOnBackPressedDispatcher().onBackPressed();
        // Runs the fragment change that back queued before the looper drains the page load.
        device.getSupportFragmentManager().executePendingTransactions();
        Lobby.idle();
        Lobby.settled(device);
        assertEquals(View.VISIBLE, device.findViewById(R.id.btnOnlineCreate).getVisibility());
    }
}
