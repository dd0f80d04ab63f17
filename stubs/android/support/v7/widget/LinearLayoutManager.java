/*
 * Stand-in for the support library's LinearLayoutManager: the vertical list's scroll position,
 * for the two calls this app makes.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Ignores its context and reads positions from the RecyclerView stub's rows. Scrolling puts the
 * row's top at the list's top. A row only counts as fully visible if its height is above zero.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(final int position) {
        final RecyclerView list = recyclerView;
        if (list != null) {
            list.post(new Runnable() {
                @Override
                public void run() {
                    View row = list.getRow(position);
                    if (row != null) {
                        list.scrollTo(0, row.getTop());
                    }
                }
            });
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        RecyclerView list = recyclerView;
        if (list != null) {
            int top = list.getScrollY();
            int bottom = top + list.getHeight();
            for (int i = 0; i < list.getRowCount(); i++) {
                View row = list.getRow(i);
                if (row.getTop() >= top && row.getBottom() <= bottom && row.getHeight() > 0) {
                    return i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
