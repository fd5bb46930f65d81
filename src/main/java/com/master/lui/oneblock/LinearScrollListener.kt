package com.master.lui.oneblock

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A [LinearLayoutManager] scrolling listener that fires [loadMoreItems] when the user
 * has nearly reached the bottom of the list. Methods will not be fired until
 * [isLoading] returns false again.
 *
 * Under the hood, abstraction over [RecyclerView.OnScrollListener]
 *
 * RecyclerView.OnScrollListener 抽象
 */
abstract class LinearScrollListener(
        var layoutManager: LinearLayoutManager
) : RecyclerView.OnScrollListener() {

    abstract fun isLoading(): Boolean

    protected abstract fun loadMoreItems()

    /**
     * Fires on every scroll event while the condition holds, so isLoading() must already return
     * true once loadMoreItems() starts, or a fling triggers repeated loads.
     */
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val visibleItemCount = layoutManager.childCount
        val totalItemCount = layoutManager.itemCount
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

        // Loads when the last visible item is within 5 of the end, e.g. 100 items, first visible
        // 90, 6 visible: 96 >= 95. A negative first position means no item is laid out, so nothing
        // loads.
        if (!isLoading()
                && visibleItemCount + firstVisibleItemPosition >= totalItemCount - 5
                && firstVisibleItemPosition >= 0
        ) {
            loadMoreItems()
        }
    }

}
