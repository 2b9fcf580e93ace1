package org.jetbrains.crystal

import androidx.compose.material.TabPosition
import androidx.compose.ui.unit.Dp

/**
 * Holds information for tab: tabs row coordinates and tab width.
 *
 * @property left Starting x coordinate of a tab.
 * @property width Tab width.
 * @property right Ending x coordinate of a tab.
 */
@Suppress("CanBeParameter", "MemberVisibilityCanBePrivate")
internal class TabSwitchTabPosition(val left: Dp, val width: Dp) {

    /**
     * Derived on each read, never stored; for example left 10.dp and width 40.dp give right 50.dp.
     */
    val right: Dp
        get() = left + width

    /**
     * Only left and width are compared, because right follows from them.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TabSwitchTabPosition) return false
        return left == other.left && width == other.width
    }

    /**
     * Built from the same two fields as equals so equal positions hash alike.
     */
    override fun hashCode(): Int {
        var result = left.hashCode()
        result = 31 * result + width.hashCode()
        return result
    }

    override fun toString(): String {
        return "TabPosition(left=$left, right=$right, width=$width)"
    }
}
