/*
 * Shows the tables in the Firestore "tables" collection as two lists, waiting and playing, with a
 * switch choosing which one is visible; the activity keeps the switch state. onCreateView sets up
 * the RecyclerViews and the switch. onViewCreated creates the two maps and the adapters that share
 * them, then restores the switch. From onStart to onStop a Timer posts updateDataSet to the main
 * thread every RefreshInterval. updateDataSet rereads the whole collection, refills the maps and
 * notifies the adapters, and updates the counters, the loading bar and the activity's create
 * button. mIsRefreshing blocks the menu actions while a read is in progress.
 */
package com.zenneno.ktc.skynow;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

// Firebase を使ったオンライン対戦を始めるときの対戦相手待ち情報の表示画面。

public class OnlineTableListFragment extends Fragment {
    // 待ち状態リストとプレイ中リストの定義
    private RecyclerView mWaitingListView = null;
    private OnlineTableStateWaitAdapter mWaitingAdapter = null;
    private RecyclerView mPlayingListView = null;
    private OnlineTableStatePlayAdapter mPlayingAdapter = null;
    private Switch mSwitch = null;
    /**
     * The adapters hold these same map instances, so updateDataSet refills the maps in place and
     * then notifies the adapters.
     */
    private Map<String, OnlineTableState> mWaitingDataSet;
    private Map<String, OnlineTableState> mPlayingDataSet;

    private Timer mTimer = null;                     /* Timerタイマー */
    private Handler mHandler = null;                  /* ハンドラ */
    /**
     * 15000 ms, that is one refresh every 15 seconds.
     */
    private static final long RefreshInterval = 15000L;      // <--- Google Firestore読み込み間隔(mmsec)
    /**
     * True from the start of updateDataSet until its read completes, whether the read succeeds or
     * fails.
     */
    private boolean mIsRefreshing = false;
    /*
     * Fragment のレイアウトを返り値としてセットする
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // 呼び出し側Activityを取得する
         final OnlineActivity activity = (OnlineActivity) getActivity();

        View v = inflater.inflate(R.layout.fragment_online_table_list, container, false);

        // 待ち状態リストの作成
        mWaitingListView = v.findViewById(R.id.onlineTableListViewWait);
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(getActivity());
        layoutManager1.setOrientation(LinearLayoutManager.VERTICAL);
        mWaitingListView.setLayoutManager(layoutManager1);
        // Both lists start hidden; onViewCreated shows one of them through
        // onChangeOnlineListSwitchState.
        mWaitingListView.setVisibility(View.INVISIBLE);

        // プレイ中リストの作成
        mPlayingListView = v.findViewById(R.id.onlineTableListViewPlay);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(getActivity());
        layoutManager2.setOrientation(LinearLayoutManager.VERTICAL);
        mPlayingListView.setLayoutManager(layoutManager2);
        mPlayingListView.setVisibility(View.INVISIBLE);

        // スイッチ切替リスナーの設定
        mSwitch = v.findViewById(R.id.swOnlineWaitPlay);
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                // The state is stored in the activity first, so it can be restored when this
                // fragment is created again.
                activity.setOnlineListSwitchState(state);
                onChangeOnlineListSwitchState(state);
            }
        });
        // Activityにメニューボタンをセットする
        setHasOptionsMenu(true);

        return v;
    }


    // 待機中でのプレイ中でのリスト表示切替
    private void onChangeOnlineListSwitchState(boolean state) {
        // リストの表示を待機中・プレイ中で切り替える
        TextView vc1 = getView().findViewById(R.id.txtOnlineTableListStateWaiting);
        TextView vc2 = getView().findViewById(R.id.txtOnlineTableListStatePlaying);
        // true shows the playing list and makes its label bold; false shows the waiting list.
        if(state){
            mWaitingListView.setVisibility(View.INVISIBLE);
            mPlayingListView.setVisibility(View.VISIBLE);
            vc1.setTypeface(Typeface.DEFAULT);
            vc2.setTypeface(Typeface.DEFAULT_BOLD);
        }
        else{
            mWaitingListView.setVisibility(View.VISIBLE);
            mPlayingListView.setVisibility(View.INVISIBLE);
            vc1.setTypeface(Typeface.DEFAULT_BOLD);
            vc2.setTypeface(Typeface.DEFAULT);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // 指定時間で非同期処理
        mHandler = new Handler();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // 非同期に処理される箇所
                mHandler.post(new Runnable() {
                    public void run() {
                        updateDataSet();
                    }
                });
            }
        }, 0, RefreshInterval);      // 設定した時間周期で処理を繰り返す
    }


    @Override
    public void onStop() {
        // 指定時間で実行しているタイマーを停止する
        if (mTimer != null) {
            mTimer.cancel();
            // Cleared so that the next onStart starts a fresh timer.
            mTimer = null;
        }
        super.onStop();
    }


    /*
     * メニューボタン操作時の処理
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.online_list_menu, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_reload_online_list:
                // リスト更新ボタン
                if(mIsRefreshing)return super.onOptionsItemSelected(item);
                // ここでFireStore の再読み込み
                updateDataSet();
                break;
            case R.id.menu_item_game_results_list:
                if(mIsRefreshing)return super.onOptionsItemSelected(item);
                // アクティビティ側の処理
                OnlineActivity parent = (OnlineActivity)getActivity();
                if( parent != null ) {
                    // 対戦リスト表示
                    parent.goOnlineGameResultsListFragment();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    // Firebase の状態を取得してリスト更新
    public void updateDataSet(){
        // A refresh that the timer posted may arrive after the screen is gone
        if (getView() == null) return;
        // インジケーターやボタンの表示切替
        setCounterLabel(R.id.txtOnlineTableListStateWaiting, 0);
        setCounterLabel(R.id.txtOnlineTableListStatePlaying, 0);
        setCreateButtonEnable(false);
        mIsRefreshing = true;
        (getView().findViewById(R.id.barOnlineListLoading)).setVisibility(View.VISIBLE);
        // Firebase からデータセットのダウンロードを開始
        final FirebaseFirestore onlineDB = FirebaseFirestore.getInstance();
        // Each refresh reads every document in the collection; nothing is filtered on the server.
        onlineDB.collection("tables").get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                // The answer may arrive after the user has left this screen
                if (getView() == null) return;
                if (task.isSuccessful()) {          // 再読み込みできた
                    int waitingCount = 0;
                    int playingCount = 0;

                    // Clearing before refilling drops tables that were deleted since the last
                    // read.
                    mWaitingDataSet.clear();
                    mPlayingDataSet.clear();

                    for (DocumentSnapshot document : task.getResult()) {
                        // 待機中と対戦中のものを振り分けて集計する
                        OnlineTableState table = document.toObject(OnlineTableState.class);

                        // Documents with any other status are neither listed nor counted.
                        if( table.getStatus() == OnlineTableState.STATE_WAITING ) {
                            mWaitingDataSet.put(document.getId(), document.toObject(OnlineTableState.class));
                            waitingCount++;
                        }
                        else if( table.getStatus() == OnlineTableState.STATE_PLAYING ) {
                            mPlayingDataSet.put(document.getId(), document.toObject(OnlineTableState.class));
                            playingCount++;
                        }
                    }
                    mWaitingAdapter.notifyDataSetChanged();
                    mPlayingAdapter.notifyDataSetChanged();
                    // カウンタ表示
                    setCounterLabel(R.id.txtOnlineTableListStateWaiting, waitingCount);
                    setCounterLabel(R.id.txtOnlineTableListStatePlaying, playingCount);
                    mIsRefreshing = false;
                    (getView().findViewById(R.id.barOnlineListLoading)).setVisibility(View.GONE);
                    // 新規作成ボタンを有効化する
                    setCreateButtonEnable(true);
                }
                else {                              // 読み込めなかった: 再読み込みできるように戻す
                    // On failure the maps are not cleared and the adapters are not notified, so
                    // the lists keep their previous entries while the counters stay at 0.
                    mIsRefreshing = false;
                    (getView().findViewById(R.id.barOnlineListLoading)).setVisibility(View.GONE);
                    setCreateButtonEnable(true);
                    Toast.makeText(getActivity(), R.string.msg_online_err_dlg_disconnect, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /*
     * Fragment にあるRecyclerView にデータを差し込む処理
     * onCreateView よりは後に呼び出される
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // データを設定して Adapter のインスタンスを作成、RecyclerView にセット
        // 当初は空の状態で、再読込したときに中身が変化する
        mWaitingDataSet = new HashMap<>();
        mPlayingDataSet = new HashMap<>();
        mWaitingAdapter = new OnlineTableStateWaitAdapter((OnlineActivity) getActivity(), mWaitingDataSet);
        mWaitingListView.setAdapter(mWaitingAdapter);
        mPlayingAdapter = new OnlineTableStatePlayAdapter((OnlineActivity) getActivity(), mPlayingDataSet);
        mPlayingListView.setAdapter(mPlayingAdapter);

        // Activityに保持された待機中／プレイ中リストの状態をもとに、スイッチの状態をセットする
        final OnlineActivity activity = (OnlineActivity) getActivity();
        // If the stored state differs from the current one, setChecked also runs the switch
        // listener. The explicit call below applies the display either way.
        mSwitch.setChecked(activity.getOnlineListSwitchState());
        // 表示画面を待機中画面かプレイ中画面に切り替える
        onChangeOnlineListSwitchState(mSwitch.isChecked());
    }


    /*
     * テーブル作成ボタンの活性状態の切替
     */
    public void setCreateButtonEnable(boolean state) {
        // Activityにあるボタンの状態を変える
        OnlineActivity parent = (OnlineActivity)getActivity();
        // Requires the fragment to be attached, because the activity reference is used without a
        // null check.
        parent.setCreateButtonVisibility(state);
    }


    /*
     *  待機中リストと対戦中リストの件数表示ラベルにセットする文字列を組み立てる
     */
    private void setCounterLabel(int id, int num) {
        int resId;

        TextView vc = getView().findViewById(id);
        // Ids other than the two list labels are ignored by the default case.
        if( vc == null)return;

        // resId テーブル名取得
        switch(id){
            case R.id.txtOnlineTableListStatePlaying :
                resId = R.string.lbl_online_list_playing;
                break;
            case R.id.txtOnlineTableListStateWaiting :
                resId = R.string.lbl_online_list_waiting;
                break;
            default:
                return;
        }

        // The count is appended directly after the label text, for example the waiting label
        // followed by "3".
        vc.setText(getString(resId) + String.valueOf(num));

    }



}
