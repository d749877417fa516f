/*
 * Lists channels with a number and a name, and marks one current row by colour and selected state.
 * Click and long press forward the live adapter position to OnPick. setData clears the current
 * marker, and setCurrent moves it while rebinding only the affected rows.
 */
package com.telvonor.player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.VH> {

    public interface OnPick {
        void onPick(Channel ch, int pos);
        /** 长按时回调。 */
        void onLongPick(Channel ch, int pos);
    }

    private final List<Channel> data = new ArrayList<>();
    private final OnPick pick;
    /**
     * -1 means no row is current.
     */
    private int current = -1;

    public ChannelAdapter(OnPick pick) { this.pick = pick; }

    public void setData(List<Channel> list) {
        data.clear();
        if (list != null) data.addAll(list);
        current = -1;
        notifyDataSetChanged();
    }

    public void setCurrent(int pos) {
        int old = current;
        current = pos;
        if (old >= 0 && old < data.size()) notifyItemChanged(old);
        // An out-of-range pos is still stored, but no row is rebound for it.
        if (pos >= 0 && pos < data.size()) notifyItemChanged(pos);
    }

    public int getCurrent() { return current; }
    public List<Channel> getData() { return data; }

    public static String num(int p) {
        // Gives one-based, four-digit numbers: position 0 gives "0001" and 41 gives "0042". Values
        // above 9999 print wider.
        return String.format(Locale.US, "%04d", p + 1);
    }

    /** 优先使用频道自带的 no，否则用列表位置兜底。 */
    public static String numOf(Channel ch, int pos) {
        // For example, no 7 gives "0007", while no 0 at position 4 gives "0005".
        return (ch != null && ch.no > 0) ? String.format(Locale.US, "%04d", ch.no) : num(pos);
    }

    @Override public int getItemCount() { return data.size(); }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_channel, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(final VH h, final int position) {
        Channel ch = data.get(position);
        h.index.setText(numOf(ch, position));
        h.name.setText(Lang.chan(ch.name));
        // The logo stands before the name once LogoLoader has it; its callback rebinds the row.
        android.graphics.Bitmap logo = LogoLoader.peek(ch.logo);
        h.name.setCompoundDrawablesWithIntrinsicBounds(logo == null ? null
                : new android.graphics.drawable.BitmapDrawable(h.name.getResources(), logo), null, null, null);
        if (logo == null) LogoLoader.load(ch.logo, new LogoLoader.Cb() {
            @Override public void onLoaded(String url) { notifyDataSetChanged(); }
        });
        // The current row swaps colours: the name turns light blue and the index white, the
        // reverse of other rows.
        h.name.setTextColor(position == current ? 0xFF6FD0FF : 0xFFFFFFFF);
        h.index.setTextColor(position == current ? 0xFFFFFFFF : 0xFF6FD0FF);
        h.itemView.setSelected(position == current);
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                int p = h.getAdapterPosition();
                if (p == RecyclerView.NO_POSITION) return;
                pick.onPick(data.get(p), p);
            }
        });
        h.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                int p = h.getAdapterPosition();
                // Returning false leaves a long press without a position unconsumed. Returning
                // true otherwise consumes it, so no click follows.
                if (p == RecyclerView.NO_POSITION) return false;
                pick.onLongPick(data.get(p), p);
                return true;
            }
        });
        // Makes rows focusable so D-pad navigation can land on them.
        h.itemView.setFocusable(true);
        h.itemView.setFocusableInTouchMode(true);
    }

    public static class VH extends RecyclerView.ViewHolder {
        final TextView index;
        final TextView name;
        public VH(View v) {
            super(v);
            index = v.findViewById(R.id.tv_index);
            name  = v.findViewById(R.id.tv_name);
        }
    }
}
