/*
 * Keeps a two-player online game on a MainActivity in step with one Firestore document under
 * "tables", named after the table. startListening or reEnterTable choose the table, and a snapshot
 * listener then passes server-confirmed states to eventReceived. eventReceived compares the
 * table's move index with the local history index and then either applies the opponent's move,
 * reports expired time, or ends the table. updateTable writes this player's moves and clock
 * through transactions. terminateTable, leaveTable and recordGameResults end a game, and
 * recordGameResults also adds a result document and bumps the summary count that the results list
 * reads.
 */
package com.zenneno.ktc.skynow;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Transaction;
import com.google.firebase.firestore.WriteBatch;

import java.util.HashMap;
import java.util.Map;

public class OnlineManager {

    /**
     * Receives every game and UI effect: starting and stopping play, moving discs, clocks and
     * activity launches.
     */
    private MainActivity mParent;

    /**
     * Live listener on the table document. It is removed before the document is deleted or left.
     */
    private ListenerRegistration mRegistration = null;
    private String mTableName = "";
    /**
     * Side for this device: 2 when the online game mode is 3, otherwise 1. Player 2 writes the
     * night clock and reads the day clock, and player 1 does the reverse.
     */
    private int mPlayer = 0;

    private FirebaseFirestore mDB;

    public OnlineManager(MainActivity parent) {
        mParent = parent;
        mDB = FirebaseFirestore.getInstance();
    }

    /**
     * Points the manager at a table and, if its document exists, starts online play. It applies
     * the current state once and then follows later changes through the listener.
     */
    public void startListening(String tableName, int onlineGameMode) {

        mTableName = tableName;

        if (onlineGameMode == 3) {
            mPlayer = 2;
        } else {
            mPlayer = 1;
        }

        final DocumentReference docRef =
            mDB.collection("tables").document(mTableName);

        docRef.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {

            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {

                if (documentSnapshot.exists()) {

                    mParent.startOnlinePlay();

                    // A one-off read applies the state that already exists, in addition to the
                    // listener updates.
                    docRef.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot snap) {
                            OnlineTableState onlineTableState = snap.toObject(OnlineTableState.class);
                            if (onlineTableState != null) {
                                eventReceived(onlineTableState);
                            }
                        }
                    });

                    mRegistration = docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {

                        @Override
                        public void onEvent(@Nullable DocumentSnapshot snapshot,
                                            @Nullable FirebaseFirestoreException e) {

                            // A listener error or a deleted document ends the game with the kill
                            // message.
                            if (e != null || snapshot == null || !snapshot.exists()) {
                                terminateTable(R.string.msg_online_err_dlg_kill);
                                return;
                            }

                            // Local writes that have not been confirmed and cached snapshots are
                            // skipped, so only server states move the board. This also means a
                            // move this device has just written is not echoed back to it before
                            // the server confirms it.
                            if (snapshot.getMetadata().hasPendingWrites() || snapshot.getMetadata().isFromCache()) {
                                return;
                            }

                            OnlineTableState onlineTableState = snapshot.toObject(OnlineTableState.class);
                            if (onlineTableState != null) {
                                eventReceived(onlineTableState);
                            }
                        }
                    });
                } else {
                    terminateTable(R.string.msg_online_err_dlg_kill);
                }
            }
        });
    }

    /**
     * Ignores tables that are neither playing nor ended. It then reads the opponent's clock field,
     * the one this player does not write.
     */
    private void eventReceived(OnlineTableState onlineTableState) {

        int historyIndex = mParent.getHistoryIndex();
        int tableIndex = onlineTableState.getIndex();
        int tableStatus = onlineTableState.getStatus();

        if (tableStatus != OnlineTableState.STATE_PLAYING
                && tableStatus != OnlineTableState.STATE_ENDGAME) {
            return;
        }

        // Same index: no new move, so the only thing checked is whether the opponent's clock has
        // reached zero.
        if (historyIndex == tableIndex) {
            long remainingTime = 0;
            if (mPlayer == 2) {
                remainingTime = onlineTableState.getRemainingTimeDay();
            } else {
                remainingTime = onlineTableState.getRemainingTimeNight();
            }
            if (remainingTime == 0) {
                mParent.onTimeExpired(true);
            }
        } else if (historyIndex - tableIndex == -1) {
            long remainingTime = 0;
            if (mPlayer == 2) {
                remainingTime = onlineTableState.getRemainingTimeDay();
            } else {
                remainingTime = onlineTableState.getRemainingTimeNight();
            }
            mParent.moveDiscOnline(
                    onlineTableState.getPosition(),
                    onlineTableState.getDirection(),
                    remainingTime);
        } else {
            terminateTable(R.string.msg_online_err_dlg_invalid);
        }
    }

    /**
     * Writes only this player's remaining time inside a transaction, so a concurrent write by the
     * opponent is not overwritten with stale data. A missing document ends the table with the
     * disconnect message.
     */
    public void updateTable(long remainingTime) {

        DocumentReference docRef =
                mDB.collection("tables").document(mTableName);

        mDB.runTransaction(new Transaction.Function<Void>() {

            @Override
            public Void apply(Transaction transaction) throws FirebaseFirestoreException {

                DocumentSnapshot snapshot = transaction.get(docRef);
                if (snapshot.exists()) {
                    OnlineTableState onlineTableStateIn =
                            snapshot.toObject(OnlineTableState.class);
                    if (mPlayer == 2) {
                        onlineTableStateIn.setRemainingTimeNight(remainingTime);
                    } else {
                        onlineTableStateIn.setRemainingTimeDay(remainingTime);
                    }
                    transaction.set(docRef, onlineTableStateIn);
                } else {
                    terminateTable(R.string.msg_online_err_dlg_disconnect);
                }

                return null;
            }
        });

    }

    /**
     * Writes this player's move (index, position, direction), clock and game notation in one
     * transaction. The other device picks it up in eventReceived when its history index is one
     * behind the stored index.
     */
    public void updateTable(int index, int position, int direction,
                            long remainingTime, String gameNotation) {

        DocumentReference docRef =
                mDB.collection("tables").document(mTableName);

        mDB.runTransaction(new Transaction.Function<Void>() {

            @Override
            public Void apply(Transaction transaction) throws FirebaseFirestoreException {

                DocumentSnapshot snapshot = transaction.get(docRef);
                if (snapshot.exists()) {
                    OnlineTableState onlineTableStateIn =
                            snapshot.toObject(OnlineTableState.class);
                    onlineTableStateIn.setPosDir(index, position, direction);
                    if (mPlayer == 2) {
                        onlineTableStateIn.setRemainingTimeNight(remainingTime);
                    } else {
                        onlineTableStateIn.setRemainingTimeDay(remainingTime);
                    }
                    onlineTableStateIn.setGameNotation(gameNotation);
                    transaction.set(docRef, onlineTableStateIn);
                } else {
                    terminateTable(R.string.msg_online_err_dlg_disconnect);
                }

                return null;
            }
        });

    }

    /**
     * Removing the listener first keeps the delete below from firing the missing-document branch,
     * which would call this method again.
     */
    public void terminateTable(int messageId) {

        if (mRegistration != null) {
            mRegistration.remove();
            mRegistration = null;
        }

        // The delete is not awaited; the UI stops right away with the given message.
        mDB.collection("tables").document(mTableName).delete();

        mParent.stopOnlinePlay(messageId);
    }

    /**
     * Leaves the table without forcing it closed. A game in progress is kept as ended so
     * reEnterTable can resume it, and a table in any other state is deleted.
     */
    public void leaveTable() {

        if (mRegistration != null) {
            mRegistration.remove();
            mRegistration = null;
        }

        DocumentReference docRef =
            mDB.collection("tables").document(mTableName);

        mDB.runTransaction(new Transaction.Function<Void>() {

            @Nullable
            @Override
            public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException {

                DocumentSnapshot snapshot = transaction.get(docRef);
                if (snapshot.exists()) {
                    OnlineTableState onlineTableStateIn =
                            snapshot.toObject(OnlineTableState.class);
                    if (onlineTableStateIn != null) {
                        // a game in progress is paused, anything else is removed
                        if (onlineTableStateIn.getStatus() == OnlineTableState.STATE_PLAYING) {
                            onlineTableStateIn.changeStatus(OnlineTableState.STATE_ENDGAME);
                            transaction.set(docRef, onlineTableStateIn);
                        } else {
                            transaction.delete(docRef);
                        }
                    }
                }

                return null;
            }
        });

        // Runs right after the transaction is queued, not after it finishes.
        mParent.stopOnlinePlay();
    }

    /**
     * Rejoins a saved table, for example after a restart. The user must be the host (table name
     * equals user name) or the stored opponent. The action then depends on the table status and on
     * how the stored move index relates to the local history index.
     */
    public void reEnterTable(String tableName,
                             String userName,
                             final int onlineGameModePS,
                             int currentPlayer) {

        // No saved table means nothing to rejoin.
        if (tableName.length() == 0) {
            return;
        }

        DocumentReference docRef =
                mDB.collection("tables").document(tableName);
        docRef.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {

            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {

                if (documentSnapshot.exists()) {

                    mTableName = tableName;

                    OnlineTableState onlineTableState =
                        documentSnapshot.toObject(OnlineTableState.class);
                    if (onlineTableState == null) {
                        return;
                    }

                    int historyIndex = mParent.getHistoryIndex();
                    int tableIndex = onlineTableState.getIndex();
                    String guestName = onlineTableState.getOpponent();

                    if (tableName.equals(userName) || guestName.equals(userName)) {

                        // A table still waiting for an opponent reopens OnlineActivity with
                        // request code 2, but only for the host.
                        if (onlineTableState.getStatus() == OnlineTableState.STATE_WAITING) {
                            if (tableName.equals(userName)) {
                                Intent intent = new Intent(mParent, OnlineActivity.class);
                                intent.putExtra("OnlineTableName", tableName);
                                intent.putExtra("OnlineUserName", userName);
                                mParent.startActivityForResult(intent, 2);
                            }
                        } else if (onlineTableState.getStatus() == OnlineTableState.STATE_PLAYING) {
                            if (tableName.equals(userName)) {
                                // When the host rejoins at index 0, or at index 1 with player 1
                                // recorded, the game is rebuilt from scratch. It uses the larger
                                // of the two clocks, for example 300000 ms when night has 300000
                                // and day has 240000.
                                if (tableIndex == 0
                                    || tableIndex == 1 && onlineTableState.getPlayer() == 1) {
                                    long remainingTime =
                                        Math.max(onlineTableState.getRemainingTimeNight(), onlineTableState.getRemainingTimeDay());
                                    // Negative clocks fall back to 900000 ms.
                                    if (remainingTime < 0) {
                                        remainingTime = 900000; // default 15 min
                                    }
                                    mParent.createNewOnlinePlay(
                                            tableName,
                                            userName,
                                            guestName,
                                            onlineTableState.getPlayer(),
                                            remainingTime);
                                    return;
                                }
                            }
                            // Same index: restore both clocks, restart the clock of whoever is to
                            // move, then listen for further changes.
                            if (historyIndex == tableIndex) {
                                mParent.setChessClock(
                                        onlineTableState.getRemainingTimeNight(),
                                        onlineTableState.getRemainingTimeDay(),
                                        onlineGameModePS);
                                // The local player's timer runs in mode 3 with player 2 to move,
                                // or in mode 4 with player 1 to move. In every other case the
                                // opponent's timer runs.
                                if (onlineGameModePS == 3 && currentPlayer == 2
                                        || onlineGameModePS == 4 && currentPlayer == 1) {
                                    mParent.getChessClock().resumeMyTimer();
                                } else {
                                    mParent.getChessClock().resumeOpponentTimer();
                                }
                                startListening(tableName, onlineGameModePS);
                            } else if (historyIndex - tableIndex == -1) {
                                mParent.setChessClock(
                                        onlineTableState.getRemainingTimeNight(),
                                        onlineTableState.getRemainingTimeDay(),
                                        onlineGameModePS);
                                mParent.setOnlinePlaying(true);
                                long remainingTime = 0;
                                if (onlineGameModePS == 3) {
                                    remainingTime = onlineTableState.getRemainingTimeDay();
                                } else {
                                    remainingTime = onlineTableState.getRemainingTimeNight();
                                }
                                mParent.moveDiscOnline(
                                        onlineTableState.getPosition(),
                                        onlineTableState.getDirection(),
                                        remainingTime);
                                startListening(tableName, onlineGameModePS);
                            } else {
                                terminateTable(R.string.msg_online_err_dlg_invalid);
                            }
                        } else if (onlineTableState.getStatus() == OnlineTableState.STATE_ENDGAME) {
                            // An ended table is only resumed when it holds one move this device
                            // has not yet applied. Otherwise nothing happens.
                            if (historyIndex - tableIndex == -1) {
                                mParent.setChessClock(
                                        onlineTableState.getRemainingTimeNight(),
                                        onlineTableState.getRemainingTimeDay(),
                                        onlineGameModePS);
                                mParent.setOnlinePlaying(true);
                                long remainingTime = 0;
                                if (onlineGameModePS == 3) {
                                    remainingTime = onlineTableState.getRemainingTimeDay();
                                } else {
                                    remainingTime = onlineTableState.getRemainingTimeNight();
                                }
                                mParent.moveDiscOnline(
                                        onlineTableState.getPosition(),
                                        onlineTableState.getDirection(),
                                        remainingTime);
                                startListening(tableName, onlineGameModePS);
                            }
                        }
                    }
                } else {
                    // The saved table no longer exists, so the stored name is cleared.
                    mParent.setOnlineTableName("");
                }
            }
        });
    }

    /**
     * Stores one finished game. Clocks arrive in milliseconds and are saved as "mm:ss" text.
     */
    public void recordGameResults(
                   String nightName, long nightTime, int nightPoint,
                   String dayName, long dayTime, int dayPoint,
                   boolean win, String kifu, long gameTime) {

        // Example: 754321 ms becomes 754 s, which is 12 min 34 s, giving "12:34". Minutes are not
        // capped, so 6000 s gives "100:00".
        nightTime = nightTime / 1000;
        long min = nightTime / 60;
        long sec = nightTime % 60;
        String nightTimeText = String.format("%1$02d:%2$02d", min, sec);

        dayTime = dayTime / 1000;
        min = dayTime / 60;
        sec = dayTime % 60;
        String dayTimeText = String.format("%1$02d:%2$02d", min, sec);

        Map<String, Object> gameResults = new HashMap<>();
        // Server time sets the order used by the results list, which sorts on timeStamp.
        gameResults.put("timeStamp", FieldValue.serverTimestamp());
        gameResults.put("nightName", nightName);
        gameResults.put("nightTime", nightTimeText);
        gameResults.put("nightPoint", nightPoint);
        gameResults.put("dayName", dayName);
        gameResults.put("dayTime", dayTimeText);
        gameResults.put("dayPoint", dayPoint);
        gameResults.put("isDayWin", win);
        gameResults.put("gameNotation", kifu);
        gameResults.put("gameTime", gameTime);

        // The count increment and the new result go in one batch, so the total in the summary
        // document and the number of result documents change together or not at all.
        WriteBatch batch = mDB.batch();

        // update needs the summary document to exist already. If it does not, the whole batch
        // fails and the result is not written either.
        batch.update(
                mDB.collection("summary").document("gameResults"),
                "TotalGameResultsCount",
                FieldValue.increment(1));

        batch.set(
                mDB.collection("gameResults").document(), gameResults);

        batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
            }
        });

    }

}
