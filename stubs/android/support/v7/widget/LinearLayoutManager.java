/*
 * Stand-in for the Android support library's LinearLayoutManager, which the registries reached
 * here do not serve: the members this app calls, on the ListView of the RecyclerView stand-in.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.listView.setSelection(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null || recyclerView.listView.getChildCount() == 0) {
            return RecyclerView.NO_POSITION;
        }
        ListView listView = recyclerView.listView;
        View first = listView.getChildAt(0);
        int position = listView.getFirstVisiblePosition();
        return first.getTop() < listView.getPaddingTop() ? position + 1 : position;
    }
}
