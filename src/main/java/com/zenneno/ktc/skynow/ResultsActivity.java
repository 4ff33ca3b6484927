/*
 * Lists the stored game results from the default Realm, highest id first, and lets the user pick
 * one or delete records. A single tap on a row normally returns that record's id as GAMERESULT_ID
 * with RESULT_OK and finishes. After delete-selected is chosen from the menu, the next tap instead
 * asks for confirmation and deletes that one record. The menu can also delete all records or only
 * those still in progress, and every delete path keeps the record whose id the application reports
 * as current.
 */
package com.zenneno.ktc.skynow;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

public class ResultsActivity extends AppCompatActivity {
    private RecyclerView mResultsView;
    private Realm mRealm;
    private SkyNowApplication mApp;

    /**
     * Set by the delete-selected menu item and cleared by the next row tap or by any menu choice,
     * so it covers a single tap.
     */
    private boolean isDeleteMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);
        // The up button that the android.R.id.home handlers answer
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mApp = (SkyNowApplication) getApplication();
        // One Realm for the activity's life, closed in onDestroy; the results list and every
        // transaction here use it.
        mRealm = Realm.getDefaultInstance();
        mResultsView = findViewById(R.id.resultsView);

        // Layout manager
        LinearLayoutManager llManager = new LinearLayoutManager(this);
        llManager.setOrientation(LinearLayoutManager.VERTICAL);
        mResultsView.setLayoutManager(llManager);

        // List
        RealmResults<GameResult> results = mRealm.where(GameResult.class).sort("id", Sort.DESCENDING).findAll();

        // Row positions from the touch listener below index this same results list, so the adapter
        // and the listener must share it.
        GameResultAdapter gameResultAdpt = new GameResultAdapter(this, results, true);
        mResultsView.setAdapter(gameResultAdpt);

        mResultsView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            // onSingleTapUp returning true makes the detector report true only when a tap ends, so
            // scrolls and long presses fall through.
            GestureDetector gestureDetector = new GestureDetector(ResultsActivity.this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });

            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                View childView = rv.findChildViewUnder(e.getX(), e.getY());

                // The method still returns false, leaving the event to the list, so taps are acted
                // on here while scrolling keeps working.
                if (childView != null && gestureDetector.onTouchEvent(e)) {
                    int position = rv.getChildAdapterPosition(childView);
                    // A row that has no place in the changed list yet is not taken.
                    if (position == RecyclerView.NO_POSITION) return false;
                    // results is a live Realm list, so this reads the record that is now at the
                    // tapped position.
                    GameResult rec = results.get(position);
                    if (isDeleteMode) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ResultsActivity.this);
                        builder.setMessage(R.string.msg_confirm_delete);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // deleteSelectedItem refuses the current game's record and shows a
                                // toast instead.
                                deleteSelectedItem(rec.getID());
                            }
                        });
                        builder.setNegativeButton("Cancel", null);
                        builder.show();

                        // Delete mode ends after this one tap, whether the dialog is confirmed or
                        // cancelled.
                        isDeleteMode = false;
                    }
                    else {
                        Intent intent = new Intent();
                        intent.putExtra("GAMERESULT_ID", rec.getID());
                        // The caller receives the tapped record's id under GAMERESULT_ID.
                        setResult(android.app.Activity.RESULT_OK, intent);
                        finish();
                    }
                }
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with getDefaultInstance in onCreate; each instance opened needs its own close.
        mRealm.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.results_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu choice cancels a pending delete-selected; only
        // menu_item_results_delete_selected sets it again below.
        isDeleteMode = false;
        switch (item.getItemId()) {
            // Delete all item except current own game
            case R.id.menu_item_results_delete_all: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.msg_confirm_delete);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteAll();
                    }
                });
                builder.setNegativeButton("Cancel", null);
                builder.show();

                return true;
            }

            // Delete not completed items except current own game
            case R.id.menu_item_results_delete_not_completed: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.msg_confirm_delete);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteNotCompletedItem();
                    }
                });
                builder.setNegativeButton("Cancel", null);
                builder.show();

                return true;
            }

            // Delete selected item
            case R.id.menu_item_results_delete_selected: {
                isDeleteMode = true;

                return true;
            }


            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void deleteAll() {
        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Keeps the current game's record, matched by the id the application reports.
                realm.where(GameResult.class).notEqualTo("id",mApp.getGameResultID())
                        .findAll().deleteAllFromRealm();

            }
        });
        // The live results list already reflects the transaction, and the adapter only redraws.
        mResultsView.getAdapter().notifyDataSetChanged();
    }
    private void deleteNotCompletedItem() {
        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // winner 4: game still in progress
                realm.where(GameResult.class).notEqualTo("id",mApp.getGameResultID())
                        .equalTo("winner", 4)
                        .findAll().deleteAllFromRealm();
            }
        });
        mResultsView.getAdapter().notifyDataSetChanged();
    }
    private void deleteSelectedItem(final long deleteID) {
        // Example: with current id 42, tapping the record with id 42 only shows a toast, and
        // nothing is deleted.
        if (deleteID == mApp.getGameResultID()) {
            Toast.makeText(ResultsActivity.this,R.string.msg_cannot_delete, Toast.LENGTH_SHORT).show();
        }
        else {
            mRealm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // Ids are matched exactly, and at most one record is removed.
                    GameResult rec = realm.where(GameResult.class).equalTo("id", deleteID).findFirst();
                    rec.deleteFromRealm();
                }
            });
            mResultsView.getAdapter().notifyDataSetChanged();
        }
    }


}
