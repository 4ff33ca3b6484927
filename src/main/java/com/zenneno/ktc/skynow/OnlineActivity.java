/*
 * Hosts the online play screens by swapping fragments in one container: table list, game results,
 * table create, table wait and board. Fields gather the table, user and opponent names, side and
 * game time as fragments call the public methods. startOnlineGamePlay then returns them to the
 * caller as the activity result. An intent carrying both a table name and a user name opens
 * straight into the wait screen; otherwise the table list appears. Only goOnlineTableListFragment
 * shows the create button; every other screen switch hides it.
 */
package com.zenneno.ktc.skynow;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class OnlineActivity extends AppCompatActivity {

    private String  mTableName = "";
    private String  mUserName = "";
    private String  mOpponentName = "";
    /**
     * Side defaults to 2; onPlayButtonPressed replaces it before the result is returned.
     */
    private int     mPlayer = 2;  // 夜からスタート
    /**
     * 15 * 60 * 1000 = 900000 ms, i.e. fifteen minutes, kept until onTableItemSelected or
     * onPlayButtonPressed supplies another time.
     */
    private long    mGameTime = 15 * 60 * 1000; // ミリ秒で設定
    /**
     * Only stored here; fragments read and write it through the getter and setter, so the value
     * survives their screen changes.
     */
    private boolean mOnlineListSwitchState = false;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online);
        // The up button that the android.R.id.home handlers answer
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Admob
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                .setTagForChildDirectedTreatment(
                        RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                .build());
        // The listener does nothing, so the ad request below does not wait for initialization to
        // finish.
        MobileAds.initialize(this,
                new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {}
                });

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // インテントからここに先に飛んでくる場合はtablenameがあるか確認する
        Intent intent = getIntent();
        // A missing extra becomes "", so the length checks below never see null.
        String tableName = intent.getStringExtra("OnlineTableName");
        if (tableName != null) {
            mTableName = tableName;
        } else {
            mTableName = "";
        }
        String userName = intent.getStringExtra("OnlineUserName");
        if (userName != null) {
            mUserName = userName;
        } else {
            mUserName = "";
        }

        findViewById(R.id.btnOnlineCreate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCreateButtonPressed();
            }
        });

        // Runs only on first creation; after recreation the fragment manager restores the current
        // fragment, and replacing it here would discard that state.
        if (savedInstanceState == null) {
            if (mTableName.length() > 0 && mUserName.length() > 0) {
                goOnlineTableWaitFragment(mTableName);
            } else {
                goOnlineTableListFragment();
            }
        }
    }

    public void goOnlineTableListFragment() {

        setTitle(R.string.online_title_main);
        setCreateButtonVisibility(true);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tran = fm.beginTransaction();
        Fragment fragment = new OnlineTableListFragment();
        // There is no addToBackStack call, so Back does not return to the screen that was
        // replaced.
        tran.replace(R.id.onlineFragment, fragment);
        tran.commit();
    }

    public void goOnlineGameResultsListFragment() {

        setTitle(R.string.online_tilte_gameresults);
        setCreateButtonVisibility(false);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tran = fm.beginTransaction();
        Fragment fragment = new OnlineGameResultsListFragment();
        tran.replace(R.id.onlineFragment, fragment);
        tran.commit();
    }

    public void goOnlineTableWaitFragment(String tableName) {

        setTitle(R.string.online_title_main);
        setCreateButtonVisibility(false);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tran = fm.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("OnlineTableName", tableName);
        Fragment fragment = new OnlineTableWaitFragment();
        fragment.setArguments(bundle);
        tran.replace(R.id.onlineFragment, fragment);
        tran.commit();
    }

    /**
     * Table name and time are kept in fields for the create fragment's bundle; player and privacy
     * are passed straight through.
     */
    public void onTableItemSelected(String tableName, int player, boolean isPrivate, long gameTime) {

        mTableName = tableName;
        mGameTime = gameTime;
        goOnlineTableCreateFragment(player, isPrivate);
    }

    /**
     * No setTitle here, so the board keeps whatever title the previous screen set.
     */
    public void goOnlineBoardFragment(String tableName, boolean isLive) {

        setCreateButtonVisibility(false);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tran = fm.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("OnlineTableName", tableName);
        bundle.putBoolean("IsLive", isLive);
        Fragment fragment = new OnlineBoardFragment();
        fragment.setArguments(bundle);
        tran.replace(R.id.onlineFragment, fragment);
        tran.commit();
    }

    public void onCreateButtonPressed() {
        // buttonが押下された場合はmTableNameは空とする
        mTableName = "";
        // Clearing mTableName makes the create fragment receive an empty OnlineTableName, with
        // player 1 preselected.
        goOnlineTableCreateFragment(1, false);  // 昼からスタート
    }

    private void goOnlineTableCreateFragment(int player, boolean isPrivate) {

        setTitle(R.string.online_title_main);
        setCreateButtonVisibility(false);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tran = fm.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("OnlineTableName", mTableName);
        bundle.putString("OnlineUserName", mUserName);
        bundle.putInt("OnlinePlayer", player);
        bundle.putBoolean("OnlinePrivate", isPrivate);
        // This is the last time set by onTableItemSelected or onPlayButtonPressed, or the
        // fifteen-minute default.
        bundle.putLong("OnlineGameTime", mGameTime);
        Fragment fragment = new OnlineTableCreateFragment();
        fragment.setArguments(bundle);
        tran.replace(R.id.onlineFragment, fragment);
        tran.commit();
    }

    public void onPlayButtonPressed(String tableName, String userName, int player, long gameTime) {

        mTableName = tableName;
        mUserName = userName;
        mOpponentName = "";
        mPlayer = player;
        mGameTime = gameTime;

        // Both names are saved to default shared preferences, under "online_tablename" and
        // "user_name", before either branch runs.
        setOnlineTableName(mTableName);
        setUserName(mUserName);

        // A table name equal to the user name means this user created the table, so it waits for
        // an opponent; otherwise play starts at once.
        if (mTableName.equals(mUserName)) {
            // 他プレーヤーを待つ画面に飛ぶ
            goOnlineTableWaitFragment(mTableName);
        } else {
            // ローカルでもオポネント名を自分の名前とする
            mOpponentName = userName;
            startOnlineGamePlay();
        }
    }

    /**
     * The caller gets these extras with RESULT_OK. mOpponentName holds whatever setOpponentName or
     * onPlayButtonPressed set last, or "" if neither ran.
     */
    public void startOnlineGamePlay() {
        Intent intent = new Intent();
        intent.putExtra("OnlineTableName", mTableName);
        intent.putExtra("OnlineUserName", mUserName);
        intent.putExtra("OnlineOpponent", mOpponentName);
        intent.putExtra("OnlinePlayer",  mPlayer);
        intent.putExtra("OnlineGameTime", mGameTime);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void setOpponentName(String opponentName) {
        mOpponentName = opponentName;
    }

    public void cancelOnlineGamePlay() {
        // A cancel result carries no intent data, so the caller gets none of the gathered fields.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * VISIBLE/GONEの設定のみを行う
     * @param isVisible
     */
    public void setCreateButtonVisibility(boolean isVisible) {
        if(isVisible) {
            findViewById(R.id.btnOnlineCreate).setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden button takes no layout space.
            findViewById(R.id.btnOnlineCreate).setVisibility(View.GONE);
        }
    }

    /**
     * SharedPreferenceと同期
     *
     * @param userName
     */
    protected void setUserName(String userName) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("user_name", userName);
        // commit writes synchronously, so the name is stored before startOnlineGamePlay can finish
        // the activity; its boolean result is ignored.
        editor.commit();
    }

    /**
     * SharedPreferenceと同期
     * @param tableName
     */
    protected void setOnlineTableName(String tableName) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("online_tablename", tableName);
        editor.commit();
    }

    public String getUserName() {
        // Returns the in-memory name from the intent or the last play press, not the value read
        // back from preferences.
        return mUserName;
    }

    public void setOnlineListSwitchState(boolean state) {
        mOnlineListSwitchState = state;
    }

    public boolean getOnlineListSwitchState() {
        return mOnlineListSwitchState;
    }
}
