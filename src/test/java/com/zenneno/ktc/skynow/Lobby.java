package com.zenneno.ktc.skynow;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Devices in the online lobby, each an OnlineActivity, all on the one stand-in server. */
final class Lobby {
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    Lobby() {
        FirebaseFirestore.resetInstance();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    OnlineActivity open(String userName) {
        return settled(start(OnlineActivity.class, new Intent(RuntimeEnvironment.getApplication(), OnlineActivity.class)
                .putExtra("OnlineUserName", userName)));
    }

    /**
     * Waits for the first refresh of the list or wait screen, which its timer thread posts, so
     * that the screen shows what the server holds.
     */
    static OnlineActivity settled(OnlineActivity device) {
        try {
            Boards.waitFor(() -> {
                android.widget.TextView waiting = device.findViewById(R.id.txtOnlineTableListStateWaiting);
                android.widget.TextView count = device.findViewById(R.id.txtWaitingCount);
                return device.isFinishing()
                        || (waiting != null && waiting.getText().toString().matches(".*\\d"))
                        || (count != null && count.getText().length() > 0)
                        || (waiting == null && count == null);
            });
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return device;
    }

    /** Stops every device's screens, and with them their refresh timers. */
    void close() {
        for (ActivityController<?> controller : controllers) controller.pause().stop().destroy();
        controllers.clear();
        idle();
    }

    private ActivityController<?> controller(android.app.Activity device) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == device) return controller;
        }
        throw new AssertionError("not a device of this lobby");
    }

    /** One device goes away. */
    void close(android.app.Activity device) {
        ActivityController<?> controller = controller(device);
        controller.pause().stop().destroy();
        controllers.remove(controller);
    }

    /** The device is turned: its screen is made anew. */
    OnlineActivity recreate(OnlineActivity device) {
        ActivityController<?> controller = controller(device);
        controller.recreate();
        idle();
        return settled((OnlineActivity) controller.get());
    }

    /**
     * The user leaves the app and comes back: the screen stops and starts again, and its timer
     * thread posts a refresh at once. Runs that refresh alone, not what it then asks the server for.
     */
    void restartAndRunTheRefresh(android.app.Activity device) throws InterruptedException {
        ActivityController<?> controller = controller(device);
        controller.pause().stop();
        idle();
        controller.start().resume();
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    static void type(OnlineActivity device, int id, String text) {
        ((EditText) device.findViewById(id)).setText(text);
    }

    static void createTable(OnlineActivity device, String name, boolean night, String password, int timeIndex) {
        device.findViewById(R.id.btnOnlineCreate).performClick();
        idle();
        type(device, R.id.editOnlineName, name);
        ((RadioButton) device.findViewById(night ? R.id.rdbOnlineNight : R.id.rdbOnlineDay)).setChecked(true);
        if (password != null) {
            ((CheckBox) device.findViewById(R.id.checkOnlinePrivate)).setChecked(true);
            type(device, R.id.editOnlinePass, password);
        }
        ((Spinner) device.findViewById(R.id.spnGameTime)).setSelection(timeIndex);
        idle();
        device.findViewById(R.id.btnOnlinePlay).performClick();
        idle();
        settled(device);
    }

    static void reload(OnlineActivity device) {
        shadowOf(device).clickMenuItem(R.id.menu_item_reload_online_list);
        idle();
    }

    /** The row of a list that shows the given name, or null. */
    static android.view.View row(OnlineActivity device, int listId, int textId, String text) {
        RecyclerView list = device.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView view = list.getChildAt(i).findViewById(textId);
            if (view.getText().toString().equals(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** Picks a waiting table in the reloaded list. */
    static void pick(OnlineActivity device, String table) {
        reload(device);
        row(device, R.id.onlineTableListViewWait, R.id.txtOnlinePlayer, table).performClick();
        idle();
    }

    /** Picks a waiting table and asks to play it. */
    static void join(OnlineActivity device, String table, String name, String password) {
        pick(device, table);
        type(device, R.id.editOnlineName, name);
        if (password != null) type(device, R.id.editOnlinePass, password);
        device.findViewById(R.id.btnOnlinePlay).performClick();
        idle();
    }

    static DocumentSnapshot table(String name) {
        return FirebaseFirestore.getInstance().collection("tables").document(name).get().getResult();
    }
}
