/*
 * Robolectric tests of the online lobby, in which several OnlineActivity screens share one
 * FirebaseFirestore instance through Lobby. The tests create, list, pick, join and cancel tables.
 * They check the results through the result intents each screen sets, the documents in the tables
 * collection, error texts on the form fields and toasts. After each test, every screen the Lobby
 * opened is closed so that its refresh timer stops.
 */
package com.zenneno.ktc.skynow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zenneno.ktc.skynow.Boards.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnlineLobbyTest {

    /**
     * JUnit makes a new test object for every test, so each test gets a new Lobby and, through its
     * constructor, a reset Firestore instance.
     */
    private final Lobby lobby = new Lobby();

    @After
    public void close() {
        lobby.close();
    }

    /**
     * Returns the error shown on the EditText as a String, or null when there is none.
     */
    private static String error(Activity device, int id) {
        CharSequence error = ((EditText) device.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void twoDevicesCreateListAndJoinATable() throws Exception {
        OnlineActivity carol = lobby.open("carol");
        // carol makes a Day table with no password at time index 0, so that alice's waiting count
        // below includes a second table.
        Lobby.createTable(carol, "carol", false, null, 0);
        OnlineActivity alice = lobby.open("alice");
        assertEquals(View.VISIBLE, alice.findViewById(R.id.adView).getVisibility());
        // alice makes a private Night table. Time index 1 is the one that later reads as 300000
        // ms, shown as "5 min".
        Lobby.createTable(alice, "alice", true, "pw", 1);
        ((CheckBox) alice.findViewById(R.id.checkNotification)).setChecked(true);
        Boards.waitFor(() -> text(alice, R.id.txtWaitingCount).equals("Waiting users: 2"));
        assertTrue(text(alice, R.id.txtWaitingUser).contains("carol"));
        assertEquals(2L, (long) Lobby.table("alice").getLong("player"));
        assertEquals(300000L, (long) Lobby.table("alice").getLong("remainingTimeNight"));

        OnlineActivity bob = lobby.open("bob");
        Lobby.reload(bob);
        assertEquals("Waiting: 2", text(bob, R.id.txtOnlineTableListStateWaiting));
        View row = Lobby.row(bob, R.id.onlineTableListViewWait, R.id.txtOnlinePlayer, "alice");
        assertEquals("5 min", ((TextView) row.findViewById(R.id.txtGameTime)).getText().toString());
        // bob gives the matching password, so the join goes through.
        Lobby.join(bob, "alice", "bob", "pw");

        // bob's screen finishes with the table name, his name, the Day side (PLAYER_WHITE)
        // opposite alice's Night, and the table's time.
        assertEquals(Activity.RESULT_OK, shadowOf(bob).getResultCode());
        Intent answer = shadowOf(bob).getResultIntent();
        assertEquals("alice", answer.getStringExtra("OnlineTableName"));
        assertEquals("bob", answer.getStringExtra("OnlineUserName"));
        assertEquals(BoardModel.PLAYER_WHITE, answer.getIntExtra("OnlinePlayer", 0));
        assertEquals(300000L, answer.getLongExtra("OnlineGameTime", 0));

        // alice's waiting screen finishes without any action on her part, and its result names bob
        // as the opponent.
        assertTrue(alice.isFinishing());
        answer = shadowOf(alice).getResultIntent();
        assertEquals("alice", answer.getStringExtra("OnlineTableName"));
        assertEquals("alice", answer.getStringExtra("OnlineUserName"));
        assertEquals("bob", answer.getStringExtra("OnlineOpponent"));
        assertEquals(BoardModel.PLAYER_BLACK, answer.getIntExtra("OnlinePlayer", 0));
        assertEquals(300000L, answer.getLongExtra("OnlineGameTime", 0));
        NotificationManager notifications = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The join notification's content intent opens MainActivity.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent)
                .getSavedIntent().getComponent().getClassName());

        OnlineActivity dave = lobby.open("dave");
        Lobby.reload(dave);
        assertEquals("Playing: 1", text(dave, R.id.txtOnlineTableListStatePlaying));
        ((android.widget.Switch) dave.findViewById(R.id.swOnlineWaitPlay)).setChecked(true);
        assertEquals(View.VISIBLE, dave.findViewById(R.id.onlineTableListViewPlay).getVisibility());
        View playing = Lobby.row(dave, R.id.onlineTableListViewPlay, R.id.txtOnlinePlayerNight, "alice");
        assertEquals("bob", ((TextView) playing.findViewById(R.id.txtOnlinePlayerDay)).getText().toString());
    }

    @Test
    public void emptyTakenAndWrongAreRefused() {
        OnlineActivity alice = lobby.open("alice");
        Lobby.createTable(alice, "alice", true, "pw", 0);
        OnlineActivity bob = lobby.open("bob");

        // A blank name is refused on the name field before anything is written.
        Lobby.createTable(bob, "", true, null, 0);
        assertEquals("Enter a name.", error(bob, R.id.editOnlineName));
        Lobby.type(bob, R.id.editOnlineName, "a/b");
        bob.findViewById(R.id.btnOnlinePlay).performClick();
        Lobby.idle();
        // A slash would act as a path separator in a Firestore document path, so no "a/b" document
        // may appear.
        assertEquals("A name can't contain a slash (/).", error(bob, R.id.editOnlineName));
        assertFalse(Lobby.table("a/b").exists());
        Lobby.type(bob, R.id.editOnlineName, "alice");
        bob.findViewById(R.id.btnOnlinePlay).performClick();
        Lobby.idle();
        assertEquals("This name is already used by another table.", error(bob, R.id.editOnlineName));

        // Going back returns to the list; settled waits for its first refresh before the join.
        bob.getOnBackPressedDispatcher().onBackPressed();
        Lobby.idle();
        Lobby.settled(bob);
        Lobby.join(bob, "alice", "bob", "wrong");
        assertEquals("Wrong password.", error(bob, R.id.editOnlinePass));
        // A wrong password keeps bob on the form and leaves the table's status as it was (0), the
        // same value the last test expects for a table nobody joined.
        assertFalse(bob.isFinishing());
        assertEquals(0L, (long) Lobby.table("alice").getLong("status"));
    }

    @Test
    public void cancelDeletesTheTableAndJoinersSeeChangesAndGaps() {
        OnlineActivity alice = lobby.open("alice");
        Lobby.createTable(alice, "alice", true, null, 0);
        OnlineActivity bob = lobby.open("bob");
        // bob has picked the table, so his form still points at it when alice cancels.
        Lobby.pick(bob, "alice");

        alice.findViewById(R.id.btnWaitingCancel).performClick();
        Lobby.idle();
        Lobby.settled(alice);
        assertFalse(Lobby.table("alice").exists());
        assertEquals(View.VISIBLE, alice.findViewById(R.id.btnOnlineCreate).getVisibility());

        Lobby.type(bob, R.id.editOnlineName, "bob");
        bob.findViewById(R.id.btnOnlinePlay).performClick();
        Lobby.idle();
        // Joining a deleted table shows a toast and returns bob to the waiting list.
        assertEquals("The table is gone.", ShadowToast.getTextOfLatestToast());
        Lobby.settled(bob);
        assertEquals(View.VISIBLE, bob.findViewById(R.id.onlineTableListViewWait).getVisibility());

        Lobby.reload(bob);
        assertNull(Lobby.row(bob, R.id.onlineTableListViewWait, R.id.txtOnlinePlayer, "alice"));
        Lobby.createTable(alice, "alice", true, null, 0);                 // Night, 15 min
        Lobby.pick(bob, "alice");
        alice.getOnBackPressedDispatcher().onBackPressed();               // Back deletes it too
        Lobby.idle();
        Lobby.settled(alice);
        assertFalse(Lobby.table("alice").exists());
        // The table comes back under the same name with the other side and time index 2, while
        // bob's form still holds the values from his earlier pick.
        Lobby.createTable(alice, "alice", false, null, 2);                // now Day, 10 min
        Lobby.type(bob, R.id.editOnlineName, "bob");
        bob.findViewById(R.id.btnOnlinePlay).performClick();
        Lobby.idle();

        assertEquals("The table's side or time differs from your choice; the table's are used.",
                ShadowToast.getTextOfLatestToast());
        Intent answer = shadowOf(bob).getResultIntent();
        // The table's settings win: with alice now on Day, bob gets Night (PLAYER_BLACK) and
        // 600000 ms, which is 10 minutes.
        assertEquals(BoardModel.PLAYER_BLACK, answer.getIntExtra("OnlinePlayer", 0));
        assertEquals(600000L, answer.getLongExtra("OnlineGameTime", 0));
    }

    @Test
    public void aWaitingTableOutlivesTurningTheDevice() {
        OnlineActivity alice = lobby.open("alice");
        Lobby.createTable(alice, "alice", true, null, 0);
        // The rebuilt screen still waits on the same table and still hears the join below.
        alice = lobby.recreate(alice);
        OnlineActivity bob = lobby.open("bob");
        Lobby.join(bob, "alice", "bob", null);

        assertTrue(alice.isFinishing());
        assertEquals("bob", shadowOf(alice).getResultIntent().getStringExtra("OnlineOpponent"));
    }

    @Test
    public void answersThatArriveAfterTheScreenIsGoneAreDropped() throws Exception {
        OnlineActivity alice = lobby.open("alice");
        Lobby.createTable(alice, "alice", true, null, 0);
        OnlineActivity bob = lobby.open("bob");

        // The taken name gives an error, and the second Play click sends another check whose
        // answer arrives only after bob has gone back.
        Lobby.createTable(bob, "alice", true, null, 0);               // taken, and bob goes back
        bob.findViewById(R.id.btnOnlinePlay).performClick();          // before the answer comes
        bob.getOnBackPressedDispatcher().onBackPressed();
        // Runs the back-stack pop now, so that the pending answer arrives when the list, not the
        // form, is on screen.
        bob.getSupportFragmentManager().executePendingTransactions();
        Lobby.idle();
        Lobby.settled(bob);
        assertEquals(View.VISIBLE, bob.findViewById(R.id.btnOnlineCreate).getVisibility());

        // The reload's answer is still pending when bob's screen is destroyed.
        shadowOf(bob).clickMenuItem(R.id.menu_item_reload_online_list);   // the list is on its way
        lobby.close(bob);
        Lobby.idle();

        lobby.restartAndRunTheRefresh(alice);                        // the count is on its way
        lobby.close(alice);
        Lobby.idle();
        // The late answers changed nothing: the table is still there with status 0.
        assertEquals(0L, (long) Lobby.table("alice").getLong("status"));
    }
}
