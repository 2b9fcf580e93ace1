/*
 * Holds the colors, item indications, corner radius and paddings that describe a menu, its items
 * and its delimiters, plus a second color and indication pair named unsafe. It is a data class
 * whose toString, hashCode and equals are written out by hand over the same ten properties in
 * declaration order. Adding or removing a property therefore means updating all three together, so
 * that equal styles keep equal hashes and print the same.
 */
package org.jetbrains.crystal.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.decorations.ItemIndication
import org.jetbrains.crystal.ThemeColor

data class MenuStyle(
    val backgroundColor: ThemeColor,
    val contentColor: ThemeColor,
    val indication: ItemIndication,
    val cornerRadius: Dp,
    val paddingValues: PaddingValues,
    val itemPaddingValues: PaddingValues,
    val delimiterColor: ThemeColor,
    val delimiterPaddingValues: PaddingValues,
    val unsafeColor: ThemeColor,
    val unsafeIndication: ItemIndication
) {
    override fun toString(): String {
        return "MenuStyle(backgroundColor=$backgroundColor, contentColor=$contentColor, indication=$indication, cornerRadius=$cornerRadius, paddingValues=$paddingValues, itemPaddingValues=$itemPaddingValues, delimiterColor=$delimiterColor, delimiterPaddingValues=$delimiterPaddingValues, unsafeColor=$unsafeColor, unsafeIndication=$unsafeIndication)"
    }

    override fun hashCode(): Int {
        // Folds each property's hash as 31 * result + next, in declaration order, and Int overflow
        // wraps silently; for example, hashes 1 and 2 for the first two properties give 31 * 1 + 2
        // = 33 before the third is added.
        var result = backgroundColor.hashCode()
        result = 31 * result + contentColor.hashCode()
        result = 31 * result + indication.hashCode()
        result = 31 * result + cornerRadius.hashCode()
        result = 31 * result + paddingValues.hashCode()
        result = 31 * result + itemPaddingValues.hashCode()
        result = 31 * result + delimiterColor.hashCode()
        result = 31 * result + delimiterPaddingValues.hashCode()
        result = 31 * result + unsafeColor.hashCode()
        result = 31 * result + unsafeIndication.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        // Identity returns early and skips the ten comparisons; any non-MenuStyle, including null,
        // is unequal. The properties are compared with ==, so the equality of ThemeColor and
        // ItemIndication decides the result.
        if (this === other) return true
        if (other !is MenuStyle) return false

        if (backgroundColor != other.backgroundColor) return false
        if (contentColor != other.contentColor) return false
        if (indication != other.indication) return false
        if (cornerRadius != other.cornerRadius) return false
        if (paddingValues != other.paddingValues) return false
        if (itemPaddingValues != other.itemPaddingValues) return false
        if (delimiterColor != other.delimiterColor) return false
        if (delimiterPaddingValues != other.delimiterPaddingValues) return false
        if (unsafeColor != other.unsafeColor) return false
        if (unsafeIndication != other.unsafeIndication) return false

        return true
    }
}
