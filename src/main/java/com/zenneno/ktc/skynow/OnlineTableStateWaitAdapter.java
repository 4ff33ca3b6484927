/*
 * Shows each table in a shared map as a row of the waiting list and hands a tapped table to the
 * activity. Rows are matched to entries by copying the map's keys and values into lists on every
 * bind and every tap. Row positions therefore follow the map's iteration order, and the two lists
 * line up by index. Each row shows the table name, a lock or unlock icon, a moon or sun icon for
 * the side, and the game time in minutes or N/A.
 */
package com.zenneno.ktc.skynow;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OnlineTableStateWaitAdapter extends RecyclerView.Adapter<OnlineTableStateWaitAdapter.ViewHolder> {
    /**
     * Table name to state; the map is kept by reference and read afresh on each bind and tap, so
     * the adapter must be notified when it changes.
     */
    protected Map<String, OnlineTableState> dataSet;
    /**
     * Receives the tapped table through onTableItemSelected and supplies the game-time format
     * string.
     */
    private OnlineActivity activity;

    public OnlineTableStateWaitAdapter(OnlineActivity _activity, Map<String, OnlineTableState> myDataSet){
        activity = _activity;
        dataSet = myDataSet;
    }

    @Override
    public OnlineTableStateWaitAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_online_waiting, parent, false);

        // The listener is set once per holder and looks up its row only when tapped, so it stays
        // correct after the holder is rebound to another row.
        final ViewHolder holder = new ViewHolder(v);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // A row that has no place in the changed list yet is not taken.
                if (position == RecyclerView.NO_POSITION) return;

                // List
                List<String> tableNames = new ArrayList<String>(dataSet.keySet());
                List<OnlineTableState> tableValues = new ArrayList<OnlineTableState>(dataSet.values());

                String tableName = tableNames.get(position);
                OnlineTableState info = tableValues.get(position);

                // Only the night clock is read; it carries the table's game time.
                long remainingTime = info.getRemainingTimeNight();
                if (remainingTime < 0) {
                    // Default game time: 15 minutes [ms]
                    remainingTime = 900000L;
                }
                // Passes name, side, privacy and game time in ms; a negative stored time arrives
                // as 900000 ms.
                activity.onTableItemSelected(tableName, info.getPlayer(), info.getIsPrivate(), remainingTime);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(OnlineTableStateWaitAdapter.ViewHolder holder, int position) {
        // List
        List<String> tableNames = new ArrayList<String>(dataSet.keySet());
        // Keys and values line up by index only because keySet() and values() walk the map in the
        // same order.
        List<OnlineTableState> tableValues = new ArrayList<OnlineTableState>(dataSet.values());

        // Table Name
        holder.txtPlayer.setText(tableNames.get(position));

        // Public / Private
        if (tableValues.get(position).getIsPrivate())
            holder.imgLock.setImageResource(R.drawable.ic_lock);
        else
            holder.imgLock.setImageResource(R.drawable.ic_unlock);

        // Player
        if (tableValues.get(position).getPlayer() == BoardModel.PLAYER_BLACK)
            holder.imgPlayer.setImageResource(R.drawable.ic_moon);
        else
            holder.imgPlayer.setImageResource(R.drawable.ic_sun);

        // Game time
        long timeMinute;
        // A negative time, as init(int) sets with -1L, leaves no game time to show.
        if (tableValues.get(position).getRemainingTimeNight() < 0) {
            holder.txtGameTime.setText("N/A");
        }
        else {
            // Whole minutes by integer division: 900000 ms gives 15, and 89999 ms gives 1.
            timeMinute = tableValues.get(position).getRemainingTimeNight()    / 60L / 1000L;
            // The resource string is a format with one slot, filled with the long minute count.
            String strTime = String.format(activity.getText(R.string.lbl_online_list_gameTime).toString(), timeMinute);
            holder.txtGameTime.setText(strTime);
        }
    }

    @Override
    public int getItemCount() {
        // One row per map entry.
        return dataSet.size();
    }

    /**
     * Looks up the four views once per inflated card, so later binds do not search the layout
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView imgLock;
        public final ImageView imgPlayer;
        public final TextView txtPlayer;
        public final TextView txtGameTime;

        public ViewHolder (View v) {
            super(v);
            imgLock = v.findViewById(R.id.imgOnlineLock);
            imgPlayer = v.findViewById(R.id.imgOnlinePlayer);
            txtPlayer = v.findViewById(R.id.txtOnlinePlayer);
            txtGameTime = v.findViewById(R.id.txtGameTime);
        }
    }
}
