/*
 * Robolectric tests of a whole online game between two MainActivity devices, plus a watcher. In
 * the setup, alice creates a five-minute Night table through one lobby screen and bob joins it
 * through another. Each lobby result is then handed back to its MainActivity by hand, because
 * Robolectric does not deliver it. The tests swipe records on both boards with Boards.play and
 * check the Realm games, the Firestore gameResults, summary and tables documents, the clocks, the
 * toasts and the saved table name.
 */
package com.zenneno.ktc.skynow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.zenneno.ktc.skynow.Boards.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class OnlinePlayTest {

    private final Lobby lobby = new Lobby();
    private MainActivity alice;   // owns the table, plays Night
    private MainActivity bob;     // joins it, plays Day
    private long aliceGame;

    @Before
    public void meetAtATable() {
        Boards.clearStoredGames();
        alice = lobby.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        bob = lobby.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        shadowOf(alice).clickMenuItem(R.id.menu_item_online);
        Intent toLobbyA = shadowOf(alice).getNextStartedActivity();
        OnlineActivity lobbyA = Lobby.settled(lobby.start(OnlineActivity.class, toLobbyA));
        Lobby.createTable(lobbyA, "alice", true, null, 1);        // 5 minutes
        shadowOf(bob).clickMenuItem(R.id.menu_item_online);
        Intent toLobbyB = shadowOf(bob).getNextStartedActivity();
        // Both devices run in one application with one set of shared preferences, so bob's lobby
        // starts with the name saved during alice's visit.
        assertEquals("alice", toLobbyB.getStringExtra("OnlineUserName"));   // the saved name
        OnlineActivity lobbyB = Lobby.settled(lobby.start(OnlineActivity.class, toLobbyB));
        Lobby.join(lobbyB, "alice", "bob", null);

        shadowOf(alice).receiveResult(toLobbyA, Activity.RESULT_OK, shadowOf(lobbyA).getResultIntent());
        // Read between the two receiveResult calls because the application holds only one current
        // game id, and bob's result replaces it.
        aliceGame = SkyNowApplication.getInstance().getGameResultID();
        shadowOf(bob).receiveResult(toLobbyB, Activity.RESULT_OK, shadowOf(lobbyB).getResultIntent());
        Lobby.idle();
    }

    @After
    public void close() {
        lobby.close();
    }

    /**
     * first is the 1-based move of the record to start from. Each move is a six-character line, so
     * record.substring(0, 18) with first 3 plays only the third move.
     */
    private static void play(MainActivity night, MainActivity day, String record, int first) {
        Boards.play(night.findViewById(R.id.boardView), day.findViewById(R.id.boardView), record, first);
    }

    private static GameResult stored(long id) {
        return Realm.getDefaultInstance().where(GameResult.class).equalTo("id", id).findFirst();
    }

    /**
     * Counts the documents in gameResults, which shows whether a finished game was stored once or
     * twice.
     */
    private static long recordedResults() {
        return FirebaseFirestore.getInstance().collection("gameResults").get().getResult().getDocuments().size();
    }

    /**
     * Falls back to "?" when the key is missing, so an empty string means the table name was
     * cleared.
     */
    private static String savedTableName() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("online_tablename", "?");
    }

    @Test
    public void twoDevicesPlayAWholeGameThatIsRecordedOnce() {
        assertEquals("alice", text(alice, R.id.txtLevelBtm));
        assertEquals("bob", text(alice, R.id.txtLevelTop));
        // On bob's device, Night (alice) is also shown at the bottom.
        assertEquals("alice", text(bob, R.id.txtLevelBtm));
        assertEquals("05:00", text(bob, R.id.txtTimerTop));

        play(alice, bob, BoardModelTest.DAY_WINS, 1);

        long bobGame = SkyNowApplication.getInstance().getGameResultID();
        for (long id : new long[] {aliceGame, bobGame}) {
            // Both devices store their own copy with all 54 moves of the record, the winner and
            // both names.
            assertEquals(54, stored(id).getKifu().size());
            assertEquals(BoardModel.PLAYER_WHITE, stored(id).getWinner());
            assertEquals("alice", stored(id).getNightName());
            assertEquals("bob", stored(id).getDayName());
        }
        assertEquals("Day - Win", text(alice, R.id.txtTop));
        // Both devices finish the game, yet only one result and a summary count of 1 are written.
        assertEquals(1, recordedResults());
        assertEquals(1L, (long) FirebaseFirestore.getInstance().collection("summary").document("gameResults")
                .get().getResult().getLong("TotalGameResultsCount"));
        assertFalse(Lobby.table("alice").exists());
        assertEquals("", savedTableName());
    }

    @Test
    public void myTimeRunningOutWarnsThenEndsTheGameOnBothDevices() {
        // Night moves first, so after 10 s alice's clock reads 04:50.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("04:50", text(alice, R.id.txtTimerBtm));
        shadowOf(alice).clickMenuItem(R.id.menu_item_rotate);
        assertEquals("04:50", text(alice, R.id.txtTimerTop));      // the clocks follow the board
        assertEquals("05:00", text(alice, R.id.txtTimerBtm));

        // 241 s in total leaves 59 s of the 300, which triggers the first warning; 30 s more
        // leaves 29 s and triggers the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(231));
        assertEquals("Less than 60 seconds left.", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Less than 30 seconds left.", ShadowToast.getTextOfLatestToast());
        // 301 s in total uses up Night's five minutes on both devices.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        assertEquals("Day - Win", text(alice, R.id.txtBtm));
        assertEquals("Day - Win", text(bob, R.id.txtTop));
        assertEquals(1, recordedResults());
        assertEquals("00:00", stored(aliceGame).getNightTime());
    }

    @Test
    public void theOpponentsTimeRunsOutAfterTheGrace() {
        play(alice, bob, "17>16", 1);                             // Day to move
        lobby.close(bob);                                         // and bob's device is gone
        // 300 s uses up bob's clock, but alice's device waits for him instead of ending the game
        // at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        assertEquals("Waiting for the opponent…", ShadowToast.getTextOfLatestToast());
        assertEquals("Night", text(alice, R.id.txtBtm));
        // The game ends only after these further 31 s, 331 s in total.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        assertEquals("Night - Win", text(alice, R.id.txtBtm));
        assertEquals(1, recordedResults());
        assertEquals("00:00", stored(aliceGame).getDayTime());
    }

    @Test
    public void aPlayerLeavesAndComesBack() {
        String record = "17>16\n10>17\n21>13\n17>21\n";
        play(alice, bob, record.substring(0, 12), 1);
        shadowOf(bob).clickMenuItem(R.id.menu_item_leave_table);
        Lobby.idle();
        // Leaving the table sets its status to 2 without ending the game.
        assertEquals(2L, (long) Lobby.table("alice").getLong("status"));
        // Plays only the third move, a Night move from alice.
        play(alice, bob, record.substring(0, 18), 3);              // alice plays on meanwhile

        // A new MainActivity picks the online game up again, and its game id becomes the current
        // one.
        MainActivity bobAgain = lobby.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        long bobGame = SkyNowApplication.getInstance().getGameResultID();
        assertEquals(3, stored(bobGame).getKifu().size());         // alice's move replayed
        // Move 4 is swiped on the returning screen, and alice's stored game grows to four moves.
        play(alice, bobAgain, record, 4);
        assertEquals(4, stored(aliceGame).getKifu().size());
    }

    @Test
    public void aTableOutOfStepIsClosed() throws Exception {
        play(alice, bob, "17>16", 1);
        OnlineTableState state = Lobby.table("alice").toObject(OnlineTableState.class);
        // Overwrites the stored position with one the devices never played, so the table no longer
        // matches their boards.
        state.setPosDir(5, 8, 2);
        FirebaseFirestore.getInstance().collection("tables").document("alice").set(state);
        Lobby.idle();

        // The table is deleted, the saved name is cleared, one result is recorded and a dialog
        // tells the player.
        assertFalse(Lobby.table("alice").exists());
        assertEquals("", savedTableName());
        assertEquals(1, recordedResults());
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
    }

    /**
     * dave opens the lobby, switches to the list of tables in play and taps alice's row to watch.
     */
    private OnlineActivity watch() {
        OnlineActivity dave = lobby.open("dave");
        Lobby.reload(dave);
        ((android.widget.Switch) dave.findViewById(R.id.swOnlineWaitPlay)).setChecked(true);
        Lobby.row(dave, R.id.onlineTableListViewPlay, R.id.txtOnlinePlayerNight, "alice").performClick();
        Lobby.idle();
        return dave;
    }

    @Test
    public void aThirdDeviceWatchesTheGameLive() {
        OnlineActivity dave = watch();
        assertEquals("alice", text(dave, R.id.txtLevelBtm));
        assertEquals("bob", text(dave, R.id.txtLevelTop));
        // The bottom marker shows that Night is to move before any move is played.
        assertEquals(android.view.View.VISIBLE, dave.findViewById(R.id.imgBtm).getVisibility());

        play(alice, bob, "17>16", 1);
        assertEquals(android.view.View.VISIBLE, dave.findViewById(R.id.imgTop).getVisibility());
        // Continues the record from move 2, so the game runs to Day's win and dave is told it has
        // ended.
        play(alice, bob, BoardModelTest.DAY_WINS, 2);
        assertEquals("The game has ended.", ShadowToast.getTextOfLatestToast());

        dave.getOnBackPressedDispatcher().onBackPressed();
        Lobby.idle();
        Lobby.settled(dave);
        assertEquals(android.view.View.VISIBLE, dave.findViewById(R.id.btnOnlineCreate).getVisibility());
    }

    @Test
    public void aWatcherWhoseScreenIsGoneHearsNoMore() {
        lobby.close(watch());
        play(alice, bob, "17>16", 1);
        // alice's history index of 1 shows that her move went through even though the watcher's
        // screen was destroyed.
        assertEquals(1, alice.getHistoryIndex());
    }
}
