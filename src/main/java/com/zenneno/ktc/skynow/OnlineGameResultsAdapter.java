/*
 * Fills a RecyclerView with cards for finished games from a list of OnlineGameResults, and opens
 * the chosen game's board when a card is tapped. Each card shows both players, their remaining
 * times, the score, the set game length in minutes and the save time. It is tinted by whether the
 * activity's user name won or lost. The list is held by reference, not copied, so later changes to
 * it need the adapter's notify calls before they show.
 */
package com.zenneno.ktc.skynow;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class OnlineGameResultsAdapter extends RecyclerView.Adapter<OnlineGameResultsAdapter.ViewHolder> {

    protected List<OnlineGameResults> dataSet;
    private OnlineActivity activity;
    /**
     * colorWin when the user's side won, colorLose when it lost; cards for games the user did not
     * play stay white.
     */
    private static final int colorWin = Color.parseColor("#FFE4E1");
    private static final int colorLose = Color.parseColor("#E0FFFF");

    public OnlineGameResultsAdapter(OnlineActivity activity, List<OnlineGameResults> dataSet){
        this.activity = activity;
        this.dataSet = dataSet;
    }

    /**
     * Looks up the card's views once per inflated row, so binding does no view searches.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final CardView card;
        public final TextView pointsLabel;
        public final TextView nightName;
        public final TextView dayName;
        public final ImageView nightIcon;
        public final ImageView dayIcon;
        public final ImageView nightWin;
        public final ImageView dayWin;

        public final TextView defaultTime;
        public final TextView nightTime;
        public final TextView dayTime;
        public final TextView updateDate;
        public final TextView endGameState;

        public ViewHolder(View view) {
            super(view);
            card = view.findViewById(R.id.cardGameResult);
            pointsLabel = view.findViewById(R.id.txtPointLabel);
            nightName = view.findViewById(R.id.txtNightName);
            dayName = view.findViewById(R.id.txtDayName);
            nightIcon = view.findViewById(R.id.imgNightIcon);
            dayIcon = view.findViewById(R.id.imgDayIcon);
            nightWin = view.findViewById(R.id.imgNightWin);
            dayWin = view.findViewById(R.id.imgDayWin);
            defaultTime = view.findViewById(R.id.txtDefaultGameTime);
            nightTime = view.findViewById(R.id.txtNightTime);
            dayTime = view.findViewById(R.id.txtDayTime);
            updateDate = view.findViewById(R.id.txtUpdateDate);
            endGameState = view.findViewById(R.id.txtEndGameState);
        }
    }

    @Override
    public OnlineGameResultsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_result, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // The listener is set once per holder and reads the holder's current position at click
        // time, so a recycled row opens the game it now shows. The board opens in stored-result
        // mode (false).
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // A row that has no place in the changed list yet is not taken.
                if (position == RecyclerView.NO_POSITION) return;
                OnlineGameResults selectedItem = dataSet.get(position);
                activity.goOnlineBoardFragment(selectedItem.getTableName(), false);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        OnlineGameResults resultItem = dataSet.get(position);
        // The user may match night, day, both or neither; when both match, the day check runs
        // second and its tint is the one kept.
        boolean isNight = activity.getUserName().equals(resultItem.getNightName());
        boolean isDay = activity.getUserName().equals(resultItem.getDayName());

        holder.nightIcon.setImageResource(R.drawable.ic_human);
        holder.nightName.setText(resultItem.getNightName());
        holder.nightTime.setText(resultItem.getNightTime());
        holder.nightTime.setVisibility(View.VISIBLE);

        holder.dayIcon.setImageResource(R.drawable.ic_human);
        holder.dayName.setText(resultItem.getDayName());
        holder.dayTime.setText(resultItem.getDayTime());
        holder.dayTime.setVisibility(View.VISIBLE);

        // Reset to white first, because holders are recycled and an earlier tint would otherwise
        // stay.
        holder.card.setCardBackgroundColor(Color.WHITE);
        // A false isDayWin counts as a night win. For example, if the user plays night and
        // isDayWin is false, the night trophy shows and the card gets colorWin.
        if (!resultItem.isDayWin()){
            holder.nightWin.setVisibility(View.VISIBLE);
            holder.dayWin.setVisibility(View.INVISIBLE);

            if (isNight) {
                holder.card.setCardBackgroundColor(colorWin);
            }

            if (isDay) {
                holder.card.setCardBackgroundColor(colorLose);
            }
        }
        else{
            holder.nightWin.setVisibility(View.INVISIBLE);
            holder.dayWin.setVisibility(View.VISIBLE);

            if (isNight) {
                holder.card.setCardBackgroundColor(colorLose);
            }

            if (isDay) {
                holder.card.setCardBackgroundColor(colorWin);
            }
        }

        // For example, a 2 - 1 score with a night time of "00:00" gets the time-up label, while a
        // 2 - 1 score with both times above zero gets the disconnect label.
        if ((resultItem.getNightPoint() >= 4) || (resultItem.getDayPoint() >= 4)) { //通常の終局処理
            holder.endGameState.setVisibility(View.INVISIBLE);
        }
        else{   //切断時の処理
            holder.endGameState.setVisibility(View.VISIBLE);
            holder.endGameState.setText(R.string.lbl_card_endgame_disconnect);
            if (resultItem.getNightTime().equals("00:00") || resultItem.getDayTime().equals("00:00")){ //どちらかの時間が0ならば時間切れの場合あり
                holder.endGameState.setVisibility(View.VISIBLE);
                holder.endGameState.setText(R.string.lbl_card_endgame_timeup);
            }
        }

        // For example, night 4 and day 2 show as "4 - 2".
        String scoreText = String.format("%d - %d", resultItem.getNightPoint(), resultItem.getDayPoint());
        holder.pointsLabel.setText(scoreText);

        String defaultTimeLabel = activity.getText(R.string.lbl_online_list_gameTime).toString();
        // gameTime is in milliseconds: 600000 / 60 / 1000 = 10, which is put into the label's
        // format string. Integer division drops the remainder, so 90000 shows as 1.
        long gameTime = resultItem.getGameTime() / 60 / 1000;
        defaultTimeLabel = String.format(defaultTimeLabel, gameTime);
        holder.defaultTime.setText(defaultTimeLabel);
        holder.defaultTime.setVisibility(View.VISIBLE);

        holder.updateDate.setText(resultItem.getTimeStampString());
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

}
