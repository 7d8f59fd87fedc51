// Stand-in for RecyclerView internals (not served here): the bounds callback, a layout manager over the
// parent view group (its children and paddings; mWidth is the width it was laid out at) and layout
// params with the child's decoration insets.
package recycler

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

interface BoundsCallback {
    fun getChildAt(index: Int): View?
    fun getChildCount(): Int
    fun getRemainingCount(): Int
    fun getDecoratedLeft(view: View): Int
    fun getDecoratedRight(view: View): Int
}

class RecyclerLayoutManager(private val parent: ViewGroup) {
    @JvmField
    var mWidth = 0

    fun getChildAt(index: Int): View? = parent.getChildAt(index)

    fun getPaddingLeft(): Int = parent.paddingLeft

    fun getPaddingRight(): Int = parent.paddingRight
}

class RecyclerLayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    @JvmField
    val decorInsets = Rect()
}
