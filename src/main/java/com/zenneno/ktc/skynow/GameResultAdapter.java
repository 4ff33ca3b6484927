/*
 * Shows stored game results from a Realm ordered collection as cards in a RecyclerView, one card
 * per result. The constructor keeps the application object so each bind can compare a result's ID
 * with the application's current game result ID. onCreateViewHolder inflates card_result, and the
 * holder looks up the card's child views once. onBindViewHolder then sets the score, icons and
 * names by play mode, and tints the card by who won and which side was human.
 */
package com.zenneno.ktc.skynow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

public class GameResultAdapter extends RealmRecyclerViewAdapter<GameResult, GameResultAdapter.ResultsViewHolder> {

    /**
     * Tint used when the human side won; colorLose is used when it lost. A card is tinted only if
     * play mode marks exactly one side as human, so mode 2 (both human) stays white.
     */
    private static final int colorWin  = Color.parseColor("#FFE4E1");
    private static final int colorLose = Color.parseColor("#E0FFFF");
    private SkyNowApplication mApp;
    private Context context;

    public GameResultAdapter(final Context context,
                             final OrderedRealmCollection<GameResult> data,
                             final boolean autoUpdate) {
        super(data, autoUpdate);
        this.context = context;
        // The cast requires context to be an Activity; any other Context type throws
        // ClassCastException when the adapter is built.
        mApp = (SkyNowApplication)((Activity)context).getApplication();
    }

    /**
     * Keeps references to the card's child views so each rebind of a recycled card skips the
     * findViewById lookups.
     */
    public static class ResultsViewHolder extends RecyclerView.ViewHolder {
        protected CardView    card;
        protected TextView    nightName;

        protected TextView    dayName;
        protected ImageView   nightIcon;
        protected ImageView   dayIcon;
        protected ImageView   nightWin;
        protected ImageView   dayWin;
        protected TextView    pointsLabel;
        protected TextView    playingLabel;
        protected TextView    updateDate;

        public ResultsViewHolder(View v) {
            super(v);
            card = v.findViewById(R.id.cardGameResult);
            pointsLabel = v.findViewById(R.id.txtPointLabel);
            nightName = v.findViewById(R.id.txtNightName);
            dayName = v.findViewById(R.id.txtDayName);
            nightIcon = v.findViewById(R.id.imgNightIcon);
            dayIcon = v.findViewById(R.id.imgDayIcon);
            nightWin = v.findViewById(R.id.imgNightWin);
            dayWin = v.findViewById(R.id.imgDayWin);
            playingLabel = v.findViewById(R.id.txtPlaying);
            updateDate = v.findViewById(R.id.txtUpdateDate);
        }
    }

    @Override
    public ResultsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_result, parent, false);
        return new ResultsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ResultsViewHolder holder, int position) {
        // position indexes the live collection held by the Realm adapter base class, so it must be
        // in range of getData().
        GameResult result = getData().get(position);
        // Night points come first, then day, e.g. night 12 and day 8 show as "12 - 8".
        holder.pointsLabel.setText(String.format("%d - %d", result.getPointNight(), result.getPointDay()));
        String comLabel = String.format("Computer Lv%d", result.getComLevel());
        String nightName = result.getNightName();
        String dayName = result.getDayName();
        boolean isNightHuman = false;
        boolean isDayHuman   = false;
        // Modes: 0 human night vs computer day, 1 computer night vs human day, 2 human vs human, 3
        // human night vs online day, 4 online night vs human day. With no default branch, any
        // other value leaves the icons and names from the previous row that used this holder.
        switch(result.getPlayMode()) {
            case 0:
                holder.nightIcon.setImageResource(R.drawable.ic_human); holder.nightName.setText("Human");
                holder.dayIcon.setImageResource(R.drawable.ic_comp);  holder.dayName.setText(comLabel);
                isNightHuman = true;
                break;
            case 1:
                holder.nightIcon.setImageResource(R.drawable.ic_comp);  holder.nightName.setText(comLabel);
                holder.dayIcon.setImageResource(R.drawable.ic_human); holder.dayName.setText("Human");
                isDayHuman = true;
                break;
            case 2:
                holder.nightIcon.setImageResource(R.drawable.ic_human); holder.nightName.setText("Human");
                holder.dayIcon.setImageResource(R.drawable.ic_human); holder.dayName.setText("Human");
                break;
            case 3:
                // Only the online modes 3 and 4 show the stored night and day names; the offline
                // modes use "Human" or the computer label.
                holder.nightIcon.setImageResource(R.drawable.ic_human); holder.nightName.setText(nightName);
                holder.dayIcon.setImageResource(R.drawable.ic_online); holder.dayName.setText(dayName);
                isNightHuman = true;
                break;
            case 4:
                holder.nightIcon.setImageResource(R.drawable.ic_online); holder.nightName.setText(nightName);
                holder.dayIcon.setImageResource(R.drawable.ic_human); holder.dayName.setText(dayName);
                isDayHuman = true;
                break;
        }
        // A reused card may still wear another row's tint, so each row starts white.
        holder.card.setCardBackgroundColor(Color.WHITE);
        // 2: 夜の勝ち, 1: 昼の勝ち
        if (result.getWinner() == 2) {
            // Winner 2 is night: a human night side gets the win tint and a human day side gets
            // the lose tint. Each mode sets at most one human flag, so at most one of the two
            // tints applies.
            holder.nightWin.setVisibility(View.VISIBLE); holder.dayWin.setVisibility(View.INVISIBLE);
            if (isNightHuman || isDayHuman) {
                if (isNightHuman) {
                    holder.card.setCardBackgroundColor(colorWin);
                }
                if (isDayHuman) {
                    holder.card.setCardBackgroundColor(colorLose);
                }
            }
        } else if (result.getWinner() == 1) {
            // Mirror of the night case: with the day side winning, a human day side gets colorWin
            // and a human night side gets colorLose.
            holder.nightWin.setVisibility(View.INVISIBLE); holder.dayWin.setVisibility(View.VISIBLE);
            if (isNightHuman || isDayHuman) {
                if (isNightHuman) {
                    holder.card.setCardBackgroundColor(colorLose);
                }
                if (isDayHuman) {
                    holder.card.setCardBackgroundColor(colorWin);
                }
            }
        } else {
            // Any winner value other than 1 or 2 hides both win markers and leaves the card white.
            holder.nightWin.setVisibility(View.INVISIBLE); holder.dayWin.setVisibility(View.INVISIBLE);
            holder.card.setCardBackgroundColor(Color.WHITE);
        }
        // Only the result whose ID equals the application's current game result ID shows the
        // playing label.
        if (result.getID() == mApp.getGameResultID()) {
            holder.playingLabel.setVisibility(View.VISIBLE);
        } else {
            holder.playingLabel.setVisibility(View.INVISIBLE);
        }
        // The date text comes already formatted from getUpdateDateString.
        holder.updateDate.setText(result.getUpdateDateString());
    }

}
