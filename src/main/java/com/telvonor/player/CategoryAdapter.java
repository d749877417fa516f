/*
 * Shows category strings in a RecyclerView and tracks one selected index that drives each row's
 * selected state. setData replaces the list and setSelected moves the highlight by value. Clicking
 * a row or moving focus onto it reports the category and its position through OnPick, and every
 * row uses the text size given at construction.
 */
package com.telvonor.player;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.VH> {

    public interface OnPick {
        void onPick(String cat, int pos);
    }

    private final List<String> data = new ArrayList<>();
    private final OnPick pick;
    private final float textSp;
    /**
     * setData does not reset this index, so it may point past a shorter new list, where no row is
     * highlighted, until setSelected runs.
     */
    private int selected = 0;

    public CategoryAdapter(OnPick pick, float textSp) {
        this.pick   = pick;
        this.textSp = textSp;
    }

    public void setData(List<String> list) {
        data.clear();
        if (list != null) data.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * An unknown or null value falls back to index 0. For example, with data [A,B,C], selected 2
     * and setSelected("X"), selected becomes 0 and rows 2 and 0 are rebound.
     */
    public void setSelected(String sel) {
        int old = selected;
        int idx = data.indexOf(sel);
        selected = idx < 0 ? 0 : idx;
        if (old >= 0 && old < data.size()) notifyItemChanged(old);
        notifyItemChanged(selected);
    }

    public List<String> getData()   { return data; }

    @Override public int getItemCount() { return data.size(); }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(final VH holder, final int position) {
        String cat = data.get(position);
        holder.text.setText(Lang.ui(cat));
        holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp);
        holder.text.setSelected(position == selected);
        holder.text.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The position is read at click time rather than bind time, so the index stays
                // correct after moves. Clicks during removal (NO_POSITION) are ignored.
                int p = holder.getAdapterPosition();
                if (p == RecyclerView.NO_POSITION) return;
                pick.onPick(data.get(p), p);
            }
        });
        // Gaining focus alone reports a pick, so D-pad movement selects categories. The report is
        // posted to run after the focus change, and the size check covers data shrinking in
        // between.
        holder.text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) return;
                final int p = holder.getAdapterPosition();
                if (p == RecyclerView.NO_POSITION) return;
                holder.text.post(new Runnable() {
                    @Override public void run() {
                        if (p < data.size()) pick.onPick(data.get(p), p);
                    }
                });
            }
        });
    }

    public static class VH extends RecyclerView.ViewHolder {
        final TextView text;
        public VH(View v) {
            super(v);
            text = v.findViewById(R.id.tv_cat);
        }
    }
}
