/*
 * Lets a user create a new waiting table in the Firestore "tables" collection, or join the
 * existing table named in the arguments. onCreateView copies the arguments into fields;
 * onViewCreated fills the controls and adds listeners that keep mGameTime and mIsPrivate in step
 * with them. The play button stores the name and side, then onPlayPressed validates the name and
 * calls either createTable or enterTable. Each of these runs one Firestore transaction and, on
 * success, passes table name, user name, side and time to OnlineActivity.onPlayButtonPressed; on
 * failure it shows a field error, a toast or a dialog. When joining, checkConditionPlayer and
 * checkConditionTime may change mPlayer and mGameTime to suit the table, and record in two flags
 * whether they did.
 */
package com.zenneno.ktc.skynow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Transaction;

public class OnlineTableCreateFragment extends Fragment {
    private Context mContext;

    /**
     * An empty name means a new table will be created; any other name means joining that table,
     * and the creation controls are then locked.
     */
    private String mTableName;      /* 呼び出し側から与えられるテーブル名 */
    private String mUserName;       /* テーブル作成ユーザ名 */
    private int mOpponent;          /* 対戦相手（暗定値） */
    /**
     * Set only when the play button is pressed (Night gives 2, anything else gives 1); enterTable
     * may flip it to the other value.
     */
    private int mPlayer;            /* このテーブルの対戦者の先手／後手 */
    private boolean mIsPrivate;     /* プライベート指定の有無 */
    /**
     * Takes its value from the entryValues_online_gameTime array whenever the spinner reports a
     * selection; when joining, it may be replaced by the table's remaining night time.
     */
    private long mGameTime;         /* ゲーム持ち時間 */

    /**
     * With a minimum of 1, only an empty name is rejected.
     */
    private static final int USERNAME_LEN_MIN = 1;  /* ユーザ名の最小文字数 */

    /**
     * This flag and the next are written only inside enterTable's transaction and read in its
     * success listener; false means the user's choice was changed to suit the table.
     */
    private boolean mRetCheckConditionPlayer;       /* チェック結果：対戦者の先手／後手 */
    private boolean mRetCheckConditionTime;         /* チェック結果：持ち時間 */


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Fragment を呼び出したパラメータを受け取る
        mTableName = getArguments().getString("OnlineTableName");
        mUserName = getArguments().getString("OnlineUserName");
        mOpponent = getArguments().getInt("OnlinePlayer");
        mIsPrivate = getArguments().getBoolean("OnlinePrivate");
        mGameTime = getArguments().getLong("OnlineGameTime");

        mContext = getContext();
        View v = inflater.inflate(R.layout.fragment_online_table_create, container, false);
/* 　
 * ソフトキーボードを表示しているとき、他所をタッチしたらキーボードをクローズして欲しいが、
 * そうはならないので、自前でタッチイベントを捉えてキーボードクローズの処理をする
 */
        v.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // タッチされたときの処理
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(  v.findViewById(R.id.fragment_online_table_create_layout).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    v.findViewById(R.id.fragment_online_table_create_layout).requestFocus();
                }
                return true;
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);

        // ユーザ名セット
        ((EditText)view.findViewById(R.id.editOnlineName)).setText(mUserName);

        // 対戦者（暗定値）の先手・後手の指定状態
        RadioGroup group = view.findViewById(R.id.rdbgOnlinePalyer);
        // The radio choice is the opposite of the opponent's side. For example, opponent 2 checks
        // Day, so pressing play without changing it gives mPlayer 1; any other value checks Night
        // and gives mPlayer 2.
        if( mOpponent == 2 ){
            // 対戦者（暗定値）が 2 なら、昼側を選択
            group.check(R.id.rdbOnlineDay);
        }
        else{
            group.check(R.id.rdbOnlineNight);
        }

        // プライベート指定状態セット
        CheckBox checkPrivate = view.findViewById(R.id.checkOnlinePrivate);
        checkPrivate.setChecked(mIsPrivate);

        // [パスワード] ローカルコントロールのセット
        EditText password = view.findViewById(R.id.editOnlinePass);
        password.setEnabled(mIsPrivate);

        // [プライベート] 鍵アイコンの表示／非表示切替のためのコントロール取得
        ImageView iconPrivate = view.findViewById(R.id.icnOnlinePrivate);
        TextView labelPrivate = view.findViewById(R.id.lblOnlinePrivate);

        // 持ち時間にデフォルト設定肢をセット（取得した持ち時間がリストから外れている場合に備えた処理）
        Spinner spinner = view.findViewById(R.id.spnGameTime);
        // Choosing index 0 first means a time that is not in the array still leaves a valid entry
        // selected. If several entries match, the loop keeps the last one.
        spinner.setSelection(0);
        // 持ち時間の設定
        int[] intArray = getResources().getIntArray(R.array.entryValues_online_gameTime);
        for (int i = 0; i < intArray.length; i++) {
            if(intArray[i] == mGameTime){
                spinner.setSelection(i);
            }
        }
        // ｹﾞｰﾑ持ち時間選択時の処理
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int[] intArray = getResources().getIntArray(R.array.entryValues_online_gameTime);
                // The position indexes the same resource array the spinner was built from, so
                // mGameTime always holds one of its values.
                mGameTime = intArray[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                int[] intArray = getResources().getIntArray(R.array.entryValues_online_gameTime);
                // With nothing selected, the time falls back to the first entry and the spinner is
                // reset to show it.
                mGameTime = intArray[0];
                parent.setSelection(0);
            }

        });

        // [プライベート]チェックボックスの状態変化時の処理。パスワード欄の活性可否をセットする
        checkPrivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // In join mode this checkbox is disabled, so mIsPrivate keeps the value from the
                // arguments; checkPassword uses it to decide whether a password must match.
                mIsPrivate = checkPrivate.isChecked();
                password.setEnabled(mIsPrivate);
            }
        });

        // 対戦ボタン押下時の処理
        // 対戦ボタンがタップされた。入力されたユーザ名で対戦を始められるようにする。
        (view.findViewById(R.id.btnOnlinePlay)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 設定されたユーザ名を保存
                mUserName = ((EditText)getView().findViewById(R.id.editOnlineName)).getText().toString();

                // 先手後手の設定値を取得して保存
                RadioButton night = getView().findViewById(R.id.rdbOnlineNight);
                // Night maps to 2 and Day to 1, the same codes that mOpponent and the stored table
                // use.
                if(night.isChecked()){
                    mPlayer = 2;
                }
                else{
                    mPlayer = 1;
                }
                // Google Firestore に何かコミットするなど時間のかかる処理があるので、
                // ここからは独自メソッドとして実装する
                onPlayPressed();
            }
        });


        // 新規作成ではなくTableListから選択されたテーブルで開始する場合は
        // テーブル作成条件は触らせない
        if(mTableName.length() > 0){
            group.setEnabled(false);
            (view.findViewById(R.id.rdbOnlineNight)).setEnabled(false);
            (view.findViewById(R.id.rdbOnlineDay)).setEnabled(false);
            checkPrivate.setEnabled(false);
            spinner.setEnabled(false);
            iconPrivate.setVisibility(View.INVISIBLE);
            labelPrivate.setVisibility(View.INVISIBLE);
        }
    }


    /*
     * 対戦ボタンがタップされた時の処理
     */
    private void onPlayPressed(){

        // ユーザ名の文字数チェック
        if(mUserName.length() < USERNAME_LEN_MIN){
            // 文字数不足。エラー表示で間違いを指摘
            ((EditText)getView().findViewById(R.id.editOnlineName)).
                    setError(getText(R.string.msg_online_err_dlg_noname));
            return;
        }
        // A new table's name is its document id, so it may hold no path separator
        if(mTableName.length() == 0 && mUserName.contains("/")){
            ((EditText)getView().findViewById(R.id.editOnlineName)).
                    setError(getText(R.string.msg_online_err_dlg_slash));
            return;
        }

        // [対戦]ボタンを不活性にする
        (getView().findViewById(R.id.btnOnlinePlay)).setEnabled(false);

        // テーブル名が与えられていれば既存テーブルへ参加し、なければテーブルを新規作成する
        if(mTableName.length() > 0 ){
            // 指定のテーブルに参加
            enterTable();
        }
        else{
            // テーブル作成
            createTable();
        }

    }

    // Firestoreに作成するテーブルの状態を設定して。ドキュメントを新規作成する
    private void createTable() {
        final FirebaseFirestore onlineDB = FirebaseFirestore.getInstance();

        String password =
                ((EditText)getView().findViewById(R.id.editOnlinePass)).getText().toString();

        // Because the user name is the document id, the creator's name becomes the table name; on
        // success it is passed as both the table and the user.
        final DocumentReference docRef =
                onlineDB.collection("tables").document(mUserName);      // <--- ドキュメントIDはテーブル名

        // Reading and writing inside one transaction makes the existence check and the creation
        // atomic: if another player takes the same name first, the read sees the document and the
        // function throws ALREADY_EXISTS.
        onlineDB.runTransaction(new Transaction.Function<Void>() {
            @Override
            public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                DocumentSnapshot snapshot = transaction.get(docRef);
                if (snapshot.exists()) {
                    // ドキュメントが存在してしまっている ... 呼び出し側でキャッチする
                    throw new FirebaseFirestoreException("Another player with same name already exists",
                            FirebaseFirestoreException.Code.ALREADY_EXISTS);
                }

                // Built from the password text whatever the privacy setting; the text is read
                // before the transaction starts.
                OnlineTableState table = new OnlineTableState(mPlayer, mIsPrivate, password, mGameTime);
                // 新しい table をセットする
                transaction.set(docRef, table);
                return null;
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // 対戦者待ちテーブルの作成ができた！！
                // アクティビティ側の処理
                OnlineActivity parent = (OnlineActivity)getActivity();
                if( parent != null ) {
                    parent.onPlayButtonPressed(mUserName, mUserName, mPlayer, mGameTime);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // The user has left this screen: nothing to show
                if (getView() == null) return;
                // すでにテーブルがあった
                if(((FirebaseFirestoreException)e).getCode() == FirebaseFirestoreException.Code.ALREADY_EXISTS){
                    // エラー表示で間違いを指摘
                    ((EditText)getView().findViewById(R.id.editOnlineName)).
                            setError(getText(R.string.msg_online_err_dlg_created));
                    // [対戦]ボタンを活性にする
                    (getView().findViewById(R.id.btnOnlinePlay)).setEnabled(true);
                }
                else{
                    // その他のエラーだった
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setIcon(R.drawable.ic_error);
                    builder.setTitle(R.string.msg_online_err_dlg_title);
                    builder.setMessage(R.string.msg_online_err_dlg_disconnect);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ゲーム続行不可のメッセージを表示したのち、メニュー画面に戻す
                            OnlineActivity parent = (OnlineActivity)getActivity();
                            if( parent != null ) {
                                parent.cancelOnlineGamePlay();
                            }
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    // Firestoreにある既存ドキュメントの状態をチェックして、条件を満たせば部屋に入る
    private void enterTable() {
        final FirebaseFirestore onlineDB = FirebaseFirestore.getInstance();
        final DocumentReference docRef =
                onlineDB.collection("tables").document(mTableName);
        // Firestore may run the function more than once: each run starts from the user's choices
        final int player = mPlayer;
        final long gameTime = mGameTime;

        onlineDB.runTransaction(new Transaction.Function<Void>() {
            @Override
            public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                // For example: the user picks 2, and a first run finds a table with side 2, so
                // mPlayer becomes 1. If Firestore retries, these assignments restart from 2, so
                // the flip is not applied twice.
                mPlayer = player;
                mGameTime = gameTime;
                DocumentSnapshot snapshot = transaction.get(docRef);
                // A missing or unreadable document, or a table that is no longer waiting, all end
                // as ABORTED. The failure listener turns that into a toast and a return to the
                // table list.
                if (!snapshot.exists()) {
                    // ドキュメントが存在してない ... 事前に消された ... 呼び出し側でキャッチする
                    throw new FirebaseFirestoreException("No table exists",
                            FirebaseFirestoreException.Code.ABORTED);
                }

                // 本来のドキュメント情報をオブジェクトに変換してもらう
                OnlineTableState table = snapshot.toObject(OnlineTableState.class);
                if (table == null) {
                    // ドキュメントが存在してない ... 事前に消された ... 呼び出し側でキャッチする
                    throw new FirebaseFirestoreException("No table exists",
                            FirebaseFirestoreException.Code.ABORTED);
                }
                if (table.getStatus() != OnlineTableState.STATE_WAITING) {
                    // すでにstatus が待機中以外に変更された ... 呼び出し側でキャッチする
                    throw new FirebaseFirestoreException("Already playing with another player",
                            FirebaseFirestoreException.Code.ABORTED);
                }

                // 現在のテーブル情報をダイアログから入力された情報とつきあわせる
                if(!checkPassword(table.getPassword())){
                    // パスワードの不一致 ... 呼び出し側でキャッチする
                    throw new FirebaseFirestoreException("Wrong password",
                            FirebaseFirestoreException.Code.PERMISSION_DENIED);
                }

                // 希望した対戦条件と今の対戦者の条件がマッチするようにする
                checkConditionPlayer(table.getPlayer());
                checkConditionTime(table.getRemainingTimeNight());

                // 状態を対戦中に変更
                table.changeStatus(OnlineTableState.STATE_PLAYING);
                // ドキュメントを更新する
                table.setOpponent(mUserName);
                transaction.set(docRef, table);
                return null;
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // 対戦待ちテーブルへの参加ができた！！

                if(((!mRetCheckConditionPlayer)||(!mRetCheckConditionTime)) && getContext() != null){
                    // 対戦条件が違っていた
                    Toast toast = Toast.makeText(getContext(), R.string.msg_online_wrn_condition_change, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                // アクティビティ側の処理
                OnlineActivity parent = (OnlineActivity)getActivity();
                if( parent != null ) {
                    // Passes the values that may have been adjusted in the transaction, not the
                    // ones the user chose.
                    parent.onPlayButtonPressed(mTableName, mUserName, mPlayer, mGameTime);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // The user has left this screen: nothing to show
                if (getView() == null) return;
                // A wrong password keeps the user here, with the button enabled again so they can
                // retry.
                if(((FirebaseFirestoreException)e).getCode() == FirebaseFirestoreException.Code.PERMISSION_DENIED){
                    // パスワードが違う
                    // エラー表示で間違いを指摘
                    ((EditText)getView().findViewById(R.id.editOnlinePass)).
                            setError(getText(R.string.msg_online_err_dlg_password));
                    // [対戦]ボタンを活性にする
                    (getView().findViewById(R.id.btnOnlinePlay)).setEnabled(true);
                }
                else if(((FirebaseFirestoreException)e).getCode() == FirebaseFirestoreException.Code.ABORTED){
                    // すでに退出してしまっていた
                    Toast toast = Toast.makeText(getContext(), R.string.msg_online_err_dlg_notable, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // テーブルリスト画面に戻す
                    OnlineActivity parent = (OnlineActivity)getActivity();
                    if( parent != null ) {
                        // アクティビティ側の処理
                        parent.goOnlineTableListFragment();
                    }
                }
                else{
                    // その他のエラーだった
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setIcon(R.drawable.ic_error);
                    builder.setTitle(R.string.msg_online_err_dlg_title);
                    builder.setMessage(R.string.msg_online_err_dlg_disconnect);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ゲーム続行不可のメッセージを表示したのち、メニュー画面に戻す
                            OnlineActivity parent = (OnlineActivity)getActivity();
                            if( parent != null ) {
                                parent.cancelOnlineGamePlay();
                            }
                        }
                    });
                    builder.show();
                }
            }
        });
    }


    /**
     * A public table always passes. For a private one, the typed text must equal the stored
     * password exactly; a null stored password never matches.
     */
    private boolean checkPassword(String password) {
        if(!mIsPrivate){
            // 公開されているテーブルなので、入力パスワードは無視できる
            return true;
        }

        EditText pw = getView().findViewById(R.id.editOnlinePass);
        String inputPassword = pw.getText().toString();

        return inputPassword.equals(password);
    }

    // 参加を希望する対戦者の先手・後手がテーブルを作った本人の対戦者のそれとマッチしているか調べる
    private void checkConditionPlayer(int player) {
        // The sides match when they differ: each table pairs one player with side 1 and one with
        // side 2.
        if(mPlayer != player){
            // 対戦条件が一致した。
            mRetCheckConditionPlayer = true;
        }
        else{
            // 対戦条件は一致しなかった。
            mRetCheckConditionPlayer = false;
            // 条件が一致しないので反対の条件にする
            if(mPlayer == 2){
                mPlayer = 1;
            }
            else{
                mPlayer = 2;
            }
        }
    }

    // 参加者の持ち時間がテーブルを作った本人のそれとマッチしているか調べて、異なっている場合mGameTimeにテーブル主の持ち時間をセット
    private void checkConditionTime(long remainingTime) {
        // Unlike sides, the times match only when they are equal; the table's value wins if they
        // differ.
        if(mGameTime == remainingTime){
            // 対戦条件が一致した。
            mRetCheckConditionTime = true;
        }
        else{
            // 対戦条件は一致しなかった。
            mRetCheckConditionTime = false;
            // 条件が一致しないのでテーブル主の持ち時間に合わせる
            mGameTime = remainingTime;
        }
    }


    /*
     * Activity へのアタッチ時に戻るボタンのリスナーを登録
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // リスナーの登録
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // アクティビティ側の処理
                OnlineActivity parent = (OnlineActivity)getActivity();
                if( parent != null ) {
                    // アクティビティ側の処理
                    parent.goOnlineTableListFragment();
                }
            }
        };
        // Registering with this fragment as lifecycle owner ties the callback to the fragment's
        // lifecycle. Back then returns to the table list instead of taking the default action.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home (up) button behaves like back. It reaches this method only because
        // onViewCreated calls setHasOptionsMenu(true).
        if(id == android.R.id.home) {
            OnlineActivity parent = (OnlineActivity)getActivity();
            if( parent != null ) {
                // アクティビティ側の処理
                parent.goOnlineTableListFragment();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
