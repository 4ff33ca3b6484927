/*
 * Shows the shared list of recorded online game results one page at a time, newest first, with
 * buttons for next, previous and first page. A read of a summary document gives the total count,
 * then updateGameResultsDataSetNext and updateGameResultsDataSetPrevious run Firestore queries on
 * timeStamp, using the first and last snapshots of the shown page as cursors. Each successful page
 * replaces the whole adapter list, moves mPageNo, and refreshes the "(from - to)" range text. Menu
 * actions and the home button are ignored while mIsRefreshing is set, so only one page query runs
 * at a time.
 */
package com.zenneno.ktc.skynow;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

public class OnlineGameResultsListFragment extends Fragment {

    /**
     * Page size, used as the query limit and in the page arithmetic: page n shows rows 30n+1 to
     * 30n+30.
     */
    private final static int PageLimit = 30;

    private FirebaseFirestore mDB;

    /**
     * Cursors for the shown page: mFirstResult is its newest document and mLastResult its oldest.
     * Both null means no page is loaded, so the next query starts from the newest result.
     */
    private DocumentSnapshot mFirstResult = null;
    private DocumentSnapshot mLastResult = null;

    private RecyclerView mGameResultsListView = null;
    /**
     * Backs the adapter. It is filled in place on every page, so the adapter keeps the same list
     * instance throughout.
     */
    private List<OnlineGameResults> mGameResultsDataSet;

    private OnlineGameResultsAdapter mGameResultsAdapter = null;

    /**
     * Zero-based index of the shown page. It changes only once a query succeeds, not when one is
     * started.
     */
    private int mPageNo = 0;
    /**
     * Total taken from the summary document. Zero makes both paging methods do nothing.
     */
    private int mTotalGameResults = 0;

    /**
     * Set while a page query is in flight, and cleared when it succeeds or fails. Menu actions
     * check it, so two loads cannot interleave and skew mPageNo.
     */
    private boolean mIsRefreshing = false;

    /** A page query that fails ends the load, so that paging and home work again. */
    private final OnFailureListener mOnPageFailure = new OnFailureListener() {
        // The view may already be gone when the failure arrives, so the spinner is hidden only if
        // it still exists.
        @Override
        public void onFailure(@NonNull Exception e) {
            mIsRefreshing = false;
            if (getView() != null) {
                getView().findViewById(R.id.barOnlineGameResultsLoading).setVisibility(View.GONE);
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // The Firestore instance is fetched here because onViewCreated starts the first query
        // right after this method returns.
        mDB = FirebaseFirestore.getInstance();

        final View view = inflater.inflate(R.layout.fragment_online_results,
                container, false);

        mGameResultsListView =
            view.findViewById(R.id.onlineGameResultsListView);

        LinearLayoutManager layoutManager =
            new LinearLayoutManager(
                    this.getActivity(),
                    LinearLayoutManager.VERTICAL,false);

        mGameResultsListView.setLayoutManager(layoutManager);
        mGameResultsListView.setVisibility(View.VISIBLE);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called and the
        // paging buttons do not show.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        view.setNestedScrollingEnabled(true);

        // The list and adapter are built here, not in onCreateView, because the list view is
        // already inflated and the first count query starts on the next line.
        mGameResultsDataSet = new ArrayList<>();

        mGameResultsAdapter =
            new OnlineGameResultsAdapter(
                    (OnlineActivity) getActivity(), mGameResultsDataSet);

        mGameResultsListView.setAdapter(mGameResultsAdapter);

        // Starts the chain count, then first page. No page loads until the count answer arrives.
        getTotalGameResults();
    }

    /**
     * Reads TotalGameResultsCount, resets both cursors and the page number, then loads page 0. If
     * the document is missing or the read fails, the count stays 0 and the list stays empty.
     */
    private void getTotalGameResults() {

        mTotalGameResults = 0;

        mDB.collection("summary")
                .document("gameResults")
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {

                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        // The answer may arrive after the user has left this screen
                        if (task.isSuccessful() && getView() != null) {
                            DocumentSnapshot document = task.getResult();
                            if (document.exists()) {
                                // The stored count is a Firestore long and is narrowed to int.
                                mTotalGameResults =
                                    document.getLong("TotalGameResultsCount").intValue();
                                mFirstResult = null;
                                mLastResult = null;
                                mPageNo = 0;
                                updateGameResultsDataSetNext();
                            }
                        }
                    }
                });
    }

    /**
     * Loads the page after the shown one, or the first page when mLastResult is null. It sets
     * mIsRefreshing and shows the spinner, so it needs a live view.
     */
    private void updateGameResultsDataSetNext() {

        if (mTotalGameResults == 0) {
            return;
        }

        // Stops on the last page. With 65 results, (65 - 1) / 30 = 2, so pages 0 to 2 exist and
        // nothing loads past page 2. The null check lets the first load run while mPageNo is still
        // 0.
        if (mFirstResult != null
                && mPageNo == (mTotalGameResults - 1) / PageLimit) {
            return;
        }

        Query query;

        mIsRefreshing = true;

        getView().findViewById(R.id.barOnlineGameResultsLoading).setVisibility(View.VISIBLE);

        if (mLastResult == null) {
            // First page: the 30 newest results.
            query = mDB.collection("gameResults")
                    .orderBy("timeStamp", Query.Direction.DESCENDING)
                    .limit(PageLimit);
        } else {
            // Following page: the 30 results after the oldest one shown, in the same newest-first
            // order.
            query = mDB.collection("gameResults")
                    .orderBy("timeStamp", Query.Direction.DESCENDING)
                    .startAfter(mLastResult)
                    .limit(PageLimit);
        }

        query.get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {

                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {

                        // Cleared before the view check, so a reply that arrives after the screen
                        // has closed does not leave the flag set.
                        mIsRefreshing = false;
                        // The answer may arrive after the user has left this screen
                        if (getView() == null) return;

                        getView().findViewById(R.id.barOnlineGameResultsLoading).setVisibility(View.GONE);

                        List<DocumentSnapshot> documentSnapshots =
                                queryDocumentSnapshots.getDocuments();

                        int numberOfResults = documentSnapshots.size();

                        // An empty reply leaves the page, cursors and list as they were.
                        if (numberOfResults == 0) {
                            return;
                        }

                        // A query with no cursor always loads page 0. Any other query moves one
                        // page forward.
                        if (mLastResult == null) {
                            mPageNo = 0;
                        } else {
                            mPageNo++;
                        }

                        mFirstResult = documentSnapshots.get(0);
                        mLastResult = documentSnapshots.get(numberOfResults - 1);

                        // The list is replaced, not appended to, so only one page is ever held.
                        mGameResultsDataSet.clear();

                        for (int i = 0; i < numberOfResults; i++) {
                            DocumentSnapshot document = documentSnapshots.get(i);
                            OnlineGameResults gameResults =
                                    document.toObject(OnlineGameResults.class);
                            // Each result is keyed by the document ID, which is stored through
                            // setTableName.
                            gameResults.setTableName(document.getId());
                            mGameResultsDataSet.add(gameResults);
                        }

                        mGameResultsAdapter.notifyDataSetChanged();

                        updateGameResultsSummary(numberOfResults);
                    }
                }).addOnFailureListener(mOnPageFailure);
    }

    /**
     * Loads the page before the shown one. It is a no-op on page 0 and otherwise works like
     * updateGameResultsDataSetNext but in the opposite direction.
     */
    private void updateGameResultsDataSetPrevious() {

        if (mTotalGameResults == 0) {
            return;
        }

        if (mPageNo == 0) {
            return;
        }

        Query query;

        mIsRefreshing = true;

        getView().findViewById(R.id.barOnlineGameResultsLoading).setVisibility(View.VISIBLE);

        // Reverses the order and starts just after the newest shown result, so it fetches the 30
        // results directly newer than the current page, oldest first.
        query = mDB.collection("gameResults")
                .orderBy("timeStamp", Query.Direction.ASCENDING)
                .startAfter(mFirstResult)
                .limit(PageLimit);

        query.get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {

                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {

                        mIsRefreshing = false;
                        // The answer may arrive after the user has left this screen
                        if (getView() == null) return;

                        getView().findViewById(R.id.barOnlineGameResultsLoading).setVisibility(View.GONE);

                        List<DocumentSnapshot> documentSnapshots =
                                queryDocumentSnapshots.getDocuments();

                        int numberOfResults = documentSnapshots.size();

                        if (numberOfResults == 0) {
                            return;
                        }

                        // Forward paging only happens after a full page, so going back one step
                        // always lands on a page that was already counted.
                        mPageNo--;

                        // Because the rows come back oldest first, the last row is the new page's
                        // newest (the new first cursor) and row 0 is its oldest (the new last
                        // cursor).
                        mFirstResult = documentSnapshots.get(PageLimit - 1);
                        mLastResult = documentSnapshots.get(0);

                        mGameResultsDataSet.clear();

                        // Walks the rows backwards so the list is newest first again, matching
                        // forward paging.
                        for (int i = PageLimit - 1; i >= 0; i--) {
                            DocumentSnapshot document = documentSnapshots.get(i);
                            OnlineGameResults gameResults =
                                    document.toObject(OnlineGameResults.class);
                            gameResults.setTableName(document.getId());
                            mGameResultsDataSet.add(gameResults);
                        }

                        mGameResultsAdapter.notifyDataSetChanged();

                        updateGameResultsSummary(PageLimit);
                    }
                }).addOnFailureListener(mOnPageFailure);
    }

    /**
     * Writes the total and the range of the shown rows. For example, page 1 with 30 rows shows
     * "(31 - 60)", and page 2 with 5 rows shows "(61 - 65)".
     */
    private void updateGameResultsSummary(int numberOfResults) {

        int pageNo = mPageNo;

        // The total comes from a localized format string.
        String summaryText1 =
                String.format(getString(R.string.lbl_online_gameresluts_totalcount),
                        mTotalGameResults);

        String summaryText2 =
                String.format("(%d - %d)",
                        PageLimit * pageNo + 1,
                        PageLimit * pageNo + numberOfResults);

        TextView textView = getView().findViewById(R.id.txtOnlineGameResultsTotalCount);
        textView.setText(summaryText1);

        textView = getView().findViewById(R.id.txtOnlineGameResultsPageCount);
        textView.setText(summaryText2);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.online_results_menu, menu);
    }

    @Override
    public void onAttach(@NonNull Context context) {

        super.onAttach(context);

        // Back goes to the table list through OnlineActivity instead of popping the fragment.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {

            @Override
            public void handleOnBackPressed() {

                OnlineActivity onlineActivity = (OnlineActivity) getActivity();
                if (onlineActivity != null) {
                    onlineActivity.goOnlineTableListFragment();
                }
            }
        };

        // The fragment is passed as the lifecycle owner, so the callback is active only while the
        // fragment is started and is removed when it is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int itemId = item.getItemId();

        // Home is ignored while a query runs. In that case the method falls through to the super
        // call and returns its result.
        if (itemId == android.R.id.home) {
            if (!mIsRefreshing) {
                OnlineActivity onlineActivity = (OnlineActivity) getActivity();
                if (onlineActivity != null) {
                    onlineActivity.goOnlineTableListFragment();
                }
                return true;
            }
        } else
            switch (itemId) {
                case R.id.menu_item_game_results_back_to_first:
                    // Only acts past page 0. It clears the cursors and page number so the next
                    // query fetches the newest 30 results again.
                    if (!mIsRefreshing && mPageNo > 0) {
                        mFirstResult = null;
                        mLastResult = null;
                        mPageNo = 0;
                        updateGameResultsDataSetNext();
                    }
                    break;
                // The last-page check in updateGameResultsDataSetNext decides whether anything
                // loads.
                case R.id.menu_item_game_results_forward:
                    if (!mIsRefreshing) {
                        updateGameResultsDataSetNext();
                    }
                    break;
                // On page 0, updateGameResultsDataSetPrevious returns at once.
                case R.id.menu_item_game_results_back:
                    if (!mIsRefreshing) {
                        updateGameResultsDataSetPrevious();
                    }
                    break;
                default:
                    break;
            }

        return super.onOptionsItemSelected(item);
    }
}
