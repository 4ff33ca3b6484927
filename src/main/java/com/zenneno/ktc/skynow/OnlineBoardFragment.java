/*
 * Shows one online game on a read-only board, either following a live table document in Firestore
 * or reading a finished game's stored result once. onCreateView reads the table name and live flag
 * from the arguments and builds the board, and onViewCreated picks the mode. Both startListening
 * and loadResults pass their data to updateBoardState, which rebuilds the board from the notation
 * string and then calls updatePlayerLabel. The name fields are set by those callbacks before the
 * labels read them. The share button and the history menu work on whatever the board last loaded.
 * Leaving by back press or the home item goes through backToFragment.
 */
package com.zenneno.ktc.skynow;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

public class OnlineBoardFragment extends Fragment {

    private BoardView mBoardView;
    private BoardModel mBoard;

    /**
     * True for a game still in play, which gets the live listener and the thinking bar; false for
     * a stored result, which gets the share button and the history menu.
     */
    private boolean mIsLive = false;
    /**
     * Document id in both the "tables" and "gameResults" collections; in live mode it is also
     * shown as one of the two player names.
     */
    private String mTableName;
    /**
     * Names for the top (day) and bottom (night) labels, also written into a long-style shared
     * record; they stay null until a document has arrived.
     */
    private String mDayName;
    private String mNightName;
    /**
     * Non-null only while the live listener is registered; each place that removes it also nulls
     * it, so a second removal is skipped.
     */
    private ListenerRegistration mRegistration = null;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        // The caller must supply a bundle holding these keys; a missing IsLive reads as false and
        // gives the stored-result mode.
        mTableName = getArguments().getString("OnlineTableName");
        mIsLive = getArguments().getBoolean("IsLive");

        View view = inflater.inflate(R.layout.fragment_online_board, container, false);
        // Without this, onCreateOptionsMenu is not called and the history items never appear.
        setHasOptionsMenu(true);
        mBoard = new BoardModel();
        mBoardView = view.findViewById(R.id.boardView);
        mBoardView.setBoard(mBoard);
        // Spectator board: positions come only from Firestore data, never from touches.
        mBoardView.setTouchEnabled(false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundColor(Color.parseColor("#23214c"));

        // Live mode shows the thinking bar and hides the share button; result mode does the
        // reverse and fetches the finished game once.
        if (mIsLive) {
            getActivity().setTitle(R.string.online_title_main);
            view.findViewById(R.id.barOnlineThinking).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btnKifuSend).setVisibility(View.INVISIBLE);
            startListening();
        }
        else{
            getActivity().setTitle(R.string.online_title_kifu);
            view.findViewById(R.id.barOnlineThinking).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.btnKifuSend).setVisibility(View.VISIBLE);
            loadResults();
        }

        // The click listener is attached in both modes, but the button is visible only for stored
        // results.
        ImageButton btnKifuSend = view.findViewById(R.id.btnKifuSend);
        btnKifuSend.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                sendKifu();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only a finished game gets history navigation, because a live board is re-initialized on
        // every snapshot.
        if(!mIsLive) {
            inflater.inflate(R.menu.online_board_menu, menu);
        }
    }

    @Override
    public void onDestroyView() {
        // The live listener ends with this view, however it goes; a view made anew starts its own.
        if (mRegistration != null) {
            mRegistration.remove();
            mRegistration = null;
        }
        super.onDestroyView();
    }

    /**
     * Subscribes to tables/<mTableName> and redraws on each change while the status is playing;
     * snapshots with any other status are ignored. An error, or a document that is missing or
     * deleted, counts as game over. The thinking bar is hidden, a notice is shown and the listener
     * removes itself from inside its own callback, so no later events are handled.
     */
    private void startListening() {

        // リスナー登録
        DocumentReference docRef = FirebaseFirestore.getInstance().collection("tables").document(mTableName);
        mRegistration = docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot value, FirebaseFirestoreException e) {
                if (e != null || value == null || !value.exists()) {

                    // ゲーム終了状態にする
                    getView().findViewById(R.id.barOnlineThinking).setVisibility(View.INVISIBLE);

                    // 通知
                    Toast toast = Toast.makeText(getActivity(), R.string.msg_online_notification_gameend, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    // 通知を受け取ったときはリスナーの解除
                    if (mRegistration != null) {
                        mRegistration.remove();
                        mRegistration = null;
                    }
                    return;
                }

                OnlineTableState tableState = value.toObject(OnlineTableState.class);

                if ((tableState != null) && (tableState.getStatus() == OnlineTableState.STATE_PLAYING)) {

                    // 昼/夜の名前を決める
                    if (tableState.getPlayer() == 2) {
                        mNightName = mTableName;
                        mDayName = tableState.getOpponent();
                    } else {
                        mNightName = tableState.getOpponent();
                        mDayName = mTableName;
                    }

                    String nightText = ChessClock.timeToString(tableState.getRemainingTimeNight());
                    String dayText = ChessClock.timeToString(tableState.getRemainingTimeDay());

                    String historyStr = tableState.getGameNotation();
                    // If moves have been made (index above 0) but the notation is empty, a warning
                    // is shown, yet the board is still rebuilt from the empty string.
                    if (tableState.getIndex() > 0){
                        if (tableState.getGameNotation().length() == 0) {
                            Toast toast = Toast.makeText(getActivity(), R.string.msg_online_err_dlg_nokifu, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }

                    // 更新
                    updateBoardState(nightText, dayText, historyStr);
                }
            }
        });
    }

    /**
     * One-time read of gameResults/<mTableName>, handled only on success. Unlike live mode, the
     * times are already strings and are shown as stored, not formatted from remaining time.
     */
    private void loadResults(){
        DocumentReference docRef = FirebaseFirestore.getInstance().collection("gameResults").document(mTableName);
        docRef.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>(){

            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                // The answer may arrive after the user has left this screen
                if (getView() == null) return;
                OnlineGameResults gameResults = documentSnapshot.toObject(OnlineGameResults.class);

                // 昼/夜の名前を決める
                mNightName = gameResults.getNightName();
                mDayName = gameResults.getDayName();

                String nightText = gameResults.getNightTime();
                String dayText = gameResults.getDayTime();

                // A missing notation becomes an empty string, so the length check and the board
                // load both get text.
                String historyStr = (gameResults.getGameNotation() != null) ? gameResults.getGameNotation() : "";
                if (historyStr.length() == 0) {
                    Toast toast = Toast.makeText(getActivity(), R.string.msg_online_err_dlg_nokifu, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    }

                // 更新
                updateBoardState(nightText, dayText, historyStr);
            }
        });
    }

    /**
     * Back presses go to backToFragment while this fragment is at least started. Registering with
     * this fragment as owner removes the callback when the fragment is destroyed.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                backToFragment();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        boolean ret = false;
        int id = item.getItemId();
        // Each history item moves the board model's position, then redraws the board and the turn
        // marker; any other id falls through to the default handling.
        switch (id) {
            case android.R.id.home:
                backToFragment();
                ret = true;
                break;
            case R.id.menu_item_back_to_first:
                mBoard.historyBackAll();
                mBoardView.updateBoard();
                updatePlayerLabel();
                ret = true;
                break;
            case R.id.menu_item_back:
                mBoard.historyBack();
                mBoardView.updateBoard();
                updatePlayerLabel();
                ret = true;
                break;
            case R.id.menu_item_forward:
                mBoard.historyForward();
                mBoardView.updateBoard();
                updatePlayerLabel();
                ret = true;
                break;
            case R.id.menu_item_forward_to_end:
                mBoard.historyForwardAll();
                mBoardView.updateBoard();
                updatePlayerLabel();
                ret = true;
                break;
        }
        if (ret){
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaving a live table removes the listener first, so no snapshot arrives for a view that is
     * being replaced. It then clears the activity's table name and shows the table list; a result
     * view just returns to the results list. The hosting activity must be an OnlineActivity.
     */
    private void backToFragment(){
        OnlineActivity onlineActivity = (OnlineActivity) getActivity();

        if (mIsLive) {
            if (mRegistration != null) {
                mRegistration.remove();
                mRegistration = null;
            }
            onlineActivity.setOnlineTableName("");
            onlineActivity.goOnlineTableListFragment();
        }
        else{
            onlineActivity.goOnlineGameResultsListFragment();
        }
    }

    /**
     * Re-initializes the board and then loads the full notation on every call, rather than
     * applying only new moves. The day time goes to the top timer and the night time to the
     * bottom, the same sides updatePlayerLabel uses for the names.
     */
    private void updateBoardState(String nightText, String dayText, String histStr){

        TextView timeTop = getView().findViewById(R.id.txtTimerTop);
        TextView timeBtm = getView().findViewById(R.id.txtTimerBtm);

        // 新しい盤面
        mBoardView.initBoard();

        // 最新状態
        mBoard.loadHistoryStringShort(histStr);
        mBoardView.updateBoard();

        timeTop.setText(dayText);
        timeBtm.setText(nightText);

        updatePlayerLabel();
    }

    /**
     * Marks whose turn it is from the board model's current player. A value of 2 bolds the bottom
     * (night) text and shows its icon; any other value does this for the top (day) side. It runs
     * after each load and each history step, so the marker follows the position being viewed.
     */
    private void updatePlayerLabel(){
        TextView levelTop = getView().findViewById(R.id.txtLevelTop);
        TextView levelBtm = getView().findViewById(R.id.txtLevelBtm);
        TextView txtTop = getView().findViewById(R.id.txtTop);
        TextView txtBtm = getView().findViewById(R.id.txtBtm);
        ImageView imgTop = getView().findViewById(R.id.imgTop);
        ImageView imgBtm = getView().findViewById(R.id.imgBtm);

        levelTop.setText(mDayName);
        levelBtm.setText(mNightName);

        if (mBoard.getPlayer() == 2) {
            txtTop.setTypeface(Typeface.DEFAULT);
            imgTop.setVisibility(View.INVISIBLE);
            txtBtm.setTypeface(Typeface.DEFAULT_BOLD);
            imgBtm.setVisibility(View.VISIBLE);
        }
        else{
            txtTop.setTypeface(Typeface.DEFAULT_BOLD);
            imgTop.setVisibility(View.VISIBLE);
            txtBtm.setTypeface(Typeface.DEFAULT);
            imgBtm.setVisibility(View.INVISIBLE);

        }

    }

    /**
     * Shares the loaded game as plain text through an app that accepts ACTION_SEND. The
     * kifu_style_long preference (true when unset) picks the long notation with a Night/Day name
     * header, or else the short notation alone. A null or empty notation only shows a toast, and
     * if no app can take the intent nothing happens.
     */
    private void sendKifu(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        boolean isLongStyle = prefs.getBoolean("kifu_style_long", true);
        String historyStr = isLongStyle ? mBoard.getHistoryString() : mBoard.getHistoryStringShort();
        if ((historyStr == null) || (historyStr.length() == 0)){
            Toast toast = Toast.makeText(getActivity(), R.string.msg_online_err_dlg_nokifu, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        else{
            StringBuilder sbBody = new StringBuilder();
            if (isLongStyle) {
                sbBody.append(String.format("Night: %s\n", mNightName));
                sbBody.append(String.format("Day  : %s\n", mDayName));
            }
            sbBody.append(historyStr);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.msg_sendkifu_subject));
            intent.putExtra(Intent.EXTRA_TEXT, sbBody.toString());
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }
}
