/*
 * Stand-in for the Android support library's RecyclerView, which the registries reached here do
 * not serve: the members this app calls. The rows are shown, scrolled and recycled by a
 * framework ListView inside this view; the Adapter's view holders bind them.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class RecyclerView extends FrameLayout {
    public static final int NO_POSITION = -1;

    final ListView listView;
    private Adapter adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // Only a layout hint for the real RecyclerView: the ListView lays out the same either way
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(final Adapter newAdapter) {
        adapter = newAdapter;
        newAdapter.listAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return newAdapter.getItemCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder = convertView != null ? (ViewHolder) convertView.getTag()
                        : newAdapter.onCreateViewHolder(parent, 0);
                holder.itemView.setTag(holder);
                holder.position = position;
                newAdapter.onBindViewHolder(holder, position);
                return holder.itemView;
            }
        };
        listView.setAdapter(newAdapter.listAdapter);
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        BaseAdapter listAdapter;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            // This stub keeps the last bound position after notifyDataSetChanged, unlike
            // RecyclerView, which gives NO_POSITION until the holder is bound again.
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
