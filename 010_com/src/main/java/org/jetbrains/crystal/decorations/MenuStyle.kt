/*
 * Holds eight immutable styling values for a context menu and gives them value semantics by hand:
 * equals compares each field, hashCode folds the same fields with multiplier 31, and toString
 * lists them. Because equality and hashing cover the same eight fields, equal styles hash alike,
 * so any added field must go into all three methods.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.ThemeColor

public class MenuStyle public constructor(
    /**
     * Context menu container background color
     */
    public val backgroundColor: ThemeColor,

    /**
     * Context menu items font color
     */
    public val contentColor: ThemeColor,

    /**
     * Context menu item click indications style
     */
    public val indication: ItemIndication,

    /**
     * Context menu corner radius
     */
    public val cornerRadius: Dp,

    /**
     * Context menu paddings
     */
    public val paddingValues: PaddingValues,

    /**
     * Context menu item paddings
     */
    public val itemPaddingValues: PaddingValues,

    /**
     * Context menu delimiter color
     */
    public val delimiterColor: ThemeColor,

    /**
     * Context menu delimiter paddings
     */
    public val delimiterPaddingValues: PaddingValues
) {

    override fun toString(): String =
        "MenuStyle(backgroundColor=$backgroundColor, contentColor=$contentColor, indication=$indication, cornerRadius=$cornerRadius, paddingValues=$paddingValues, itemPaddingValues=$itemPaddingValues, delimiterColor=$delimiterColor, delimiterPaddingValues=$delimiterPaddingValues)"

    /**
     * Each step multiplies the running result by 31 and adds the next field's hash, so field order
     * changes the result; for two fields hashing to 1 and 2 it gives 31*1+2 = 33, but 31*2+1 = 63
     * if swapped. Int overflow simply wraps.
     */
    override fun hashCode(): Int {
        var result = backgroundColor.hashCode()
        result = 31 * result + contentColor.hashCode()
        result = 31 * result + indication.hashCode()
        result = 31 * result + cornerRadius.hashCode()
        result = 31 * result + paddingValues.hashCode()
        result = 31 * result + itemPaddingValues.hashCode()
        result = 31 * result + delimiterColor.hashCode()
        result = 31 * result + delimiterPaddingValues.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        // This check also rejects null and smart-casts other so its fields can be read below.
        if (other !is MenuStyle) return false

        // Fields are compared structurally in declaration order, returning false at the first
        // mismatch.
        if (backgroundColor != other.backgroundColor) return false
        if (contentColor != other.contentColor) return false
        if (indication != other.indication) return false
        if (cornerRadius != other.cornerRadius) return false
        if (paddingValues != other.paddingValues) return false
        if (itemPaddingValues != other.itemPaddingValues) return false
        if (delimiterColor != other.delimiterColor) return false
        if (delimiterPaddingValues != other.delimiterPaddingValues) return false

        return true
    }

}
