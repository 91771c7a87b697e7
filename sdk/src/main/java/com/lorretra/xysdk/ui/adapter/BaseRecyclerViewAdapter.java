/*
 * Generic RecyclerView adapter that keeps items in a public list, inflates each row from a layout
 * looked up by name, and sends row clicks to an optional listener. Subclasses name the layout in
 * itemLayout and fill the row in bindData. ViewHolder.get finds child views by id name, so
 * subclasses need no generated R ids. addAll and removeAll refresh the whole list through
 * notifyDataSetChanged.
 */
package com.lorretra.xysdk.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorretra.xysdk.tools.MResource;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器基类：数据在 lstData 中，每项使用 itemLayout() 布局，点击回调 OnItemClickListener
 */
public abstract class BaseRecyclerViewAdapter<T> extends RecyclerView.Adapter<BaseRecyclerViewAdapter.ViewHolder> {
    protected final Context mContext;
    /**
     * Public and mutable; changing it directly needs a notify call afterwards to keep the view in
     * step.
     */
    public List<T> lstData = new ArrayList<>();
    protected OnItemClickListener<T> onItemClickListener;

    public BaseRecyclerViewAdapter(Context context) {
        mContext = context;
    }

    public interface OnItemClickListener<T> {
        void onItemClick(View view, int position, T data);
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        onItemClickListener = listener;
    }

    public List<T> getLstData() {
        return lstData;
    }

    public void addAll(List<T> list) {
        addAll(list, false);
    }

    /**
     * @param clear 先清空原有数据
     */
    public void addAll(List<T> list, boolean clear) {
        // With clear false, items are appended. A null list only triggers a refresh, or empties
        // the list first when clear is true.
        if (clear) {
            lstData.clear();
        }
        if (list != null) {
            lstData.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void removeAll() {
        lstData.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return lstData.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // An unknown layout name resolves to id 0, and inflating id 0 throws
        // Resources.NotFoundException.
        return new ViewHolder(LayoutInflater.from(mContext).inflate(MResource.getLayId(mContext, itemLayout()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Position and item are captured at bind time, so a click reports the values from the last
        // bind of that row.
        final int pos = position;
        final T data = lstData.get(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after binding still receives
                // clicks.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, pos, data);
                }
            }
        });
        bindData(holder, position, data);
    }

    protected abstract String itemLayout();

    protected abstract void bindData(ViewHolder holder, int position, T data);

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * 按 id 名查找子视图
         */
        @SuppressWarnings("unchecked")
        public <V extends View> V get(String idName) {
            // Returns null when the id name is unknown or the view is absent. The unchecked cast
            // only fails, with ClassCastException, where the caller uses the result as the wrong
            // view type.
            return (V) itemView.findViewById(MResource.getWidgetId(itemView.getContext(), idName));
        }
    }
}
