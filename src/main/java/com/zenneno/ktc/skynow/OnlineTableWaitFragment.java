/*
 * Waits on the user's own online table until an opponent joins, then hands over to the game. The
 * table name comes from the fragment arguments. A Firestore snapshot listener watches that table's
 * document, and a server-side snapshot with status STATE_PLAYING passes the opponent to the
 * activity and starts play, first posting a notification if the box is checked. Cancel, back and
 * the up button call terminateTable, which also runs when the document fails to load or
 * disappears; it deletes the document and returns to the table list. While the fragment is
 * started, a timer queries all tables every 15 seconds on the main thread and shows how many are
 * waiting and who the others are.
 */
package com.zenneno.ktc.skynow;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.Timer;
import java.util.TimerTask;

public class OnlineTableWaitFragment extends Fragment {
    /**
     * Non-null while the table document is watched; each path that ends the wait removes it and
     * sets it back to null, so a second removal is skipped.
     */
    private ListenerRegistration mRegistration = null;
    private String mTableName;
    /**
     * A fresh Timer is made in each onStart and cancelled in onStop, because a cancelled Timer
     * cannot be scheduled again.
     */
    private Timer mTimer = null;
    /**
     * Made in onStart on the main thread, so its posts run updateWaitingUserCount there rather
     * than on the timer's own thread.
     */
    private Handler mHandler = null;

    /**
     * 15 s between refreshes of the waiting count.
     */
    private static final long RefreshInterval = 15L * 1000L;
    /**
     * A fixed id, so a later notify replaces an earlier notification from this screen instead of
     * adding a second one.
     */
    public static final int NOTIFICATION_ID = 19760719;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The arguments must hold OnlineTableName; it is the document id for the Firestore calls
        // below.
        mTableName = getArguments().getString("OnlineTableName");

        // The listener stays registered until startOnlinePlay(), terminateTable() or
        // onDestroyView() removes it.
        startListening();

        // Lets onOptionsItemSelected receive the up button.
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_online_table_wait, container, false);
    }

    @Override
    public void onStart() {

        super.onStart();

        // Update current waiting count
        mHandler = new Handler();
        mTimer = new Timer();
        // Delay 0 and period RefreshInterval: the first count appears at once, then every 15 s
        // while started.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // run on UI thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateWaitingUserCount();
                    }
                });
            }
        }, 0, RefreshInterval);

    }

    @Override
    public void onStop() {

        // Stops further refreshes while the fragment is stopped; the next onStart schedules a new
        // timer.
        mTimer.cancel();

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The listener started with this view ends with it; a view made anew starts its own.
        if (null != mRegistration) {
            mRegistration.remove();
            mRegistration = null;
        }
        super.onDestroyView();
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Register handler for cancel button
        View btnCancel = view.findViewById(R.id.btnWaitingCancel);
        // Cancel gives up the table: the document is deleted and the list is shown again.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                terminateTable();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // To process back button as same as Cancel button
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                terminateTable();
            }
        };
        // Bound to this fragment's lifecycle, so the callback acts only while the fragment is
        // started and is removed when it is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up button is handled here; other items go to the superclass.
        switch (item.getItemId()) {
            // Event was from navigation button
            case android.R.id.home:
                terminateTable();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startListening() {

        // The table name is the document id, the same id terminateTable deletes and the count
        // query skips when it lists names.
        DocumentReference docRef = FirebaseFirestore.getInstance().collection("tables").document(mTableName);

        mRegistration = docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {

                // An error, a null snapshot or a missing document all end the wait, so a table
                // deleted on the server closes this screen too.
                if ((e != null) || (null == documentSnapshot) || !documentSnapshot.exists()) {
                    // Communication failure or got deleted from server
                    terminateTable();
                    return;
                }
                // Ignore local pending writes and cached snapshots
                if (documentSnapshot.getMetadata().hasPendingWrites()) {
                    return;
                }
                if (documentSnapshot.getMetadata().isFromCache())
                {
                    return;
                }

                // Event from server side
                OnlineTableState tableState = documentSnapshot.toObject(OnlineTableState.class);
                // A null result is ignored, and the wait goes on.
                if (null != tableState) {
                    int status = tableState.getStatus();
                    // Any other status, STATE_WAITING included, keeps waiting; only STATE_PLAYING
                    // moves on to the game.
                    if (status == OnlineTableState.STATE_PLAYING) {
                        String opponentName = tableState.getOpponent();
                        startOnlinePlay(opponentName);
                    }
                }

            }
        });
    }

    /**
     * The listener is removed first, so no later snapshot can start play a second time or delete
     * the table; then the checkbox is read, and the activity gets the opponent name before it is
     * asked to start the game.
     */
    private void startOnlinePlay(String _opponentName) {

        // Unregister listener
        if (null != mRegistration) {
            mRegistration.remove();
            mRegistration = null;
        }

        // The host must be an OnlineActivity.
        OnlineActivity parentActivity = (OnlineActivity) getActivity();

        // The listener is removed in onDestroyView, so while it can call here the view still
        // exists.
        CheckBox checkNotification = getView().findViewById(R.id.checkNotification);
        boolean isChecked = checkNotification.isChecked();
        if (isChecked)
            setNotification();

        //Set opponent name
        parentActivity.setOpponentName(_opponentName);

        // Go to Board fragment
        parentActivity.startOnlineGamePlay();

    }

    /**
     * Posts one notification that cancels itself on tap and opens MainActivity; on API 26 and up
     * it first registers the channel the builder names.
     */
    private void setNotification() {

        // Open main activity when the notification is tapped
        Context context = SkyNowApplication.getInstance().getApplicationContext();
        SkyNowApplication app = SkyNowApplication.getInstance();
        app.getNotification();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The app name serves as channel id, channel name and channel description.
        String channelId = getString(R.string.app_name);
        String channelName = channelId;

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // SINGLE_TOP reuses MainActivity when it is already on top instead of starting another
        // copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT: a repeat call updates the same PendingIntent
        // rather than creating another.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification;
        // Channels exist from API 26; below that the builder takes no channel id, and otherwise
        // both branches build the same notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists makes no second channel, so this runs
            // again on every game start without piling up channels.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelId);

            notificationManager.createNotificationChannel(channel);

            // In case of API 26 or upper.
            Notification.Builder builder = new Notification.Builder(context, channelId)
                    .setContentTitle(getString(R.string.msg_online_notification_title))
                    .setContentText(getString(R.string.msg_online_notification_body))
                    .setSmallIcon(R.drawable.ic_satellite)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            notification = builder.build();
        }
        else {
            // In case of API 25 or below
            Notification.Builder builder = new Notification.Builder(context)
                    .setContentTitle(getString(R.string.msg_online_notification_title))
                    .setContentText(getString(R.string.msg_online_notification_body))
                    .setSmallIcon(R.drawable.ic_satellite)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            notification = builder.build();
        }

        notificationManager.notify(NOTIFICATION_ID, notification);

    }







    /**
     * Removes the listener before deleting, so the snapshot caused by the delete cannot call this
     * method again. The delete is not awaited, and the screen changes at once.
     */
    private void terminateTable() {
        // Unregister listener
        if (null != mRegistration) {
            mRegistration.remove();
            mRegistration = null;
        }

        // remove from Firestore
        FirebaseFirestore.getInstance().collection("tables").document(mTableName).delete();

        // Back to Online list view
        OnlineActivity parentActivity = (OnlineActivity) getActivity();

        // getActivity() is null after detach, as when a late snapshot arrives; then only the
        // listener and the document are dealt with.
        if (null != parentActivity) {
            parentActivity.setOnlineTableName("");
            parentActivity.goOnlineTableListFragment();
        }
    }

    private void updateWaitingUserCount() {

        View view = getView();
        // A refresh that the timer posted may arrive after the screen is gone
        if (view == null) return;
        TextView txtCount = view.findViewById(R.id.txtWaitingCount);
        TextView txtUser = view.findViewById(R.id.txtWaitingUser);
        // Reads every table document on each refresh; the result comes back later on the main
        // thread.
        FirebaseFirestore.getInstance().collection("tables").get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // The answer may arrive after the user has left this screen
                        if (task.isSuccessful() && isAdded()) {
                            // The text is built as a header, then a mid string, name and suffix
                            // for each other waiting table, then a footer.
                            String strUsers = getString(R.string.lbl_online_waiting_user_header);
                            int nCount = 0;
                            for (QueryDocumentSnapshot document: task.getResult()){
                                OnlineTableState tableState = document.toObject(OnlineTableState.class);
                                // No null check is needed here, because documents in a query
                                // result always exist.
                                if (tableState.getStatus() == OnlineTableState.STATE_WAITING) {
                                    // Count includes own table; list only the others
                                    nCount ++;
                                    if (!document.getId().equals(mTableName)) {
                                        strUsers += getString(R.string.lbl_online_waiting_user_mid);
                                        strUsers += document.getId();
                                        strUsers += getString(R.string.lbl_online_waiting_user);
                                    }
                                }
                            }
                            strUsers += getString(R.string.lbl_online_waiting_user_footer);
                            txtCount.setText(String.format(getString(R.string.lbl_online_waiting_count), nCount));
                            // Example: the own table plus two others waiting gives nCount 3 and a
                            // list of the two others; with only the own table waiting, nCount is 1
                            // and the empty list is hidden.
                            if (nCount > 1) {
                                txtUser.setText(strUsers);
                                txtUser.setVisibility(View.VISIBLE);
                            }
                            else
                                txtUser.setVisibility(View.INVISIBLE);

                        }
                    }
                });
    }
}
