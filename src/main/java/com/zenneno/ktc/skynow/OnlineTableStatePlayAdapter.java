package com.zenneno.ktc.skynow;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists tables in play. A row's table name and state come from separate key and value lists of the
 * same map, so they pair up only while the map keeps one iteration order between binding and
 * clicking.
 */
public class OnlineTableStatePlayAdapter extends RecyclerView.Adapter<OnlineTableStatePlayAdapter.ViewHolder> {
    protected Map<String, OnlineTableState> dataSet;
    private OnlineActivity activity;

    public OnlineTableStatePlayAdapter(OnlineActivity _activity, Map<String, OnlineTableState> myDataSet){
        activity = _activity;
        dataSet = myDataSet;
    }

    @Override
    public OnlineTableStatePlayAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_online_playing, parent, false);

        final ViewHolder holder = new ViewHolder(v);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current adapter position indexes the list built below, in map iteration order.
                int position = holder.getAdapterPosition();
                // A row that has no place in the changed list yet is not taken.
                if (position == RecyclerView.NO_POSITION) return;

// List
                List<String> tableNames = new ArrayList<String>(dataSet.keySet());

                String tableName = tableNames.get(position);

                // The board is opened by table name alone.
                activity.goOnlineBoardFragment(tableName, true);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(OnlineTableStatePlayAdapter.ViewHolder holder, int position) {

// List
        List<String> tableNames = new ArrayList<String>(dataSet.keySet());
        List<OnlineTableState> tableValues = new ArrayList<OnlineTableState>(dataSet.values());

        // A night player puts the table name in the night column and the opponent in the day
        // column. Any other value swaps the two columns.
        if (tableValues.get(position).getPlayer() == BoardModel.PLAYER_BLACK) {
            holder.txtPlayerNight.setText(tableNames.get(position));
            holder.txtPlayerDay.setText(tableValues.get(position).getOpponent());
        }
        else {
            holder.txtPlayerDay.setText(tableNames.get(position));
            holder.txtPlayerNight.setText(tableValues.get(position).getOpponent());
        }
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView txtPlayerNight;
        public final TextView txtPlayerDay;

        public ViewHolder (View v) {
            super(v);
            txtPlayerNight = v.findViewById(R.id.txtOnlinePlayerNight);
            txtPlayerDay = v.findViewById(R.id.txtOnlinePlayerDay);
        }
    }
}
