/*
 * Makes a ViewPager2 appear to loop its pages. setAdapter must run first, since it fills both
 * lateinit fields. It then installs the adapter, jumps to a middle position, sets a scale-and-fade
 * page transformer and registers a callback. That callback sends the pager back to a fixed
 * position, without animation, when either end of the adapter's range is reached. getCurrentItem
 * and setTextSize work only when the adapter is a TextViewAdapter.
 */
package ai.developer.minesweeper.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

class InfiniteAdapter<T : RecyclerView.ViewHolder> {
    lateinit var adapter: RecyclerView.Adapter<T>
    lateinit var viewPager: ViewPager2

    fun setAdapter(viewPager: ViewPager2, adapter: RecyclerView.Adapter<T>) {
        this.viewPager = viewPager
        this.adapter = adapter
        setupViewPager()
    }

    private fun setupViewPager() {
        // Half of Int.MAX_VALUE leaves room to scroll far in both directions. With 5 real items,
        // 1073741823 minus 1073741823 % 5 (which is 3) gives 1073741820.
        var initialItem = Int.MAX_VALUE / 2
        viewPager.adapter = adapter
        // Start on a multiple of the real item count so the first page is item 0
        if (adapter is InfiniteInterfaceAdapter) {
            initialItem -= initialItem % (adapter as InfiniteInterfaceAdapter).getActualItemCount()
        }
        viewPager.setCurrentItem(initialItem, false)
        viewPager.setPageTransformer(::transformPage)

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Position 0 jumps to the starting item, and the last position jumps to 0. The
                // currentItem checks skip the jump when the pager is already there.
                if (position == 0 && viewPager.currentItem != initialItem) {
                    viewPager.setCurrentItem(initialItem, false)
                } else if (position == adapter.itemCount - 1 && viewPager.currentItem != 0) {
                    viewPager.setCurrentItem(0, false)
                }
            }
        })
    }

    private fun transformPage(page: View, position: Float) {
        val pageWidth = page.width
        val pageHeight = page.height
        if (position < -1) { // [-Infinity,-1)
            page.alpha = 0f
        } else if (position <= 1) { // [-1,1]
            // At position 0.1 the scale is 0.9 and alpha is 0.5 + 0.05 / 0.15 × 0.5 ≈ 0.667. From
            // position 0.15 outward, the scale stays at 0.85 and alpha at 0.5.
            val scaleFactor = Math.max(0.85f, 1 - Math.abs(position))
            val vertMargin = pageHeight * (1 - scaleFactor) / 2
            val horzMargin = pageWidth * (1 - scaleFactor) / 2
            if (position < 0) {
                // Pulls a shrunk page back toward the center by its horizontal margin minus half
                // its vertical margin, mirrored for each side.
                page.translationX = horzMargin - vertMargin / 2
            } else {
                page.translationX = -horzMargin + vertMargin / 2
            }

            // Scale the page down (between 0.85 and 1)
            page.scaleX = scaleFactor
            page.scaleY = scaleFactor

            // Fade the page relative to its size.
            page.alpha = (0.5f + (scaleFactor - 0.85f) / (1 - 0.85f) * (1 - 0.5f))
        } else { // (1,+Infinity]
            page.alpha = 0f
        }
    }

    /**
     * The cast throws ClassCastException for any adapter that is not a TextViewAdapter.
     */
    fun getCurrentItem(): Any = (adapter as TextViewAdapter).getItem(viewPager.currentItem)

    fun setTextSize(width: Int) {
        (adapter as TextViewAdapter).changeTextSize(width)
    }
}
