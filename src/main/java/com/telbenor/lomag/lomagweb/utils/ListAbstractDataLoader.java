/*
 * Requests rows page by page as a list scrolls; subclasses run each load and move loaded forward
 * when its results arrive.
 */
package com.telbenor.lomag.lomagweb.utils;

import android.widget.AbsListView;

public abstract class ListAbstractDataLoader implements AbsListView.OnScrollListener {

    protected int safeBuffer;
    protected int partSize;
    protected int loaded;
    protected int loadedAndLoading;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With loaded and in-flight both at 20, partSize 20, first 10, visible 8 and buffer 5: 23
        // ≥ 20, so rows 20 to 40 are requested.
        boolean loadMore = (firstVisibleItem + visibleItemCount + safeBuffer) >= loadedAndLoading;

        if (loadMore) {
                loadedAndLoading = loaded + partSize;
                startLoadData(loaded, loaded + partSize);
        }
    }

    public abstract void startLoadData(int fromRecord, int toRecord);

    public abstract void resetData();
}
