/*
 * Compares update item states by index, then by lowercased item name, then by product code.
 */
package com.jetbrains.toolbox.model

import java.util.Locale

val Comparator = object : Comparator<UpdateItemState> {

    override fun compare(o1: UpdateItemState, o2: UpdateItemState): Int {
        // Integer.compare avoids subtraction overflow, so extreme index values still order
        // correctly.
        var order = Integer.compare(o1.index, o2.index)
        if (order == 0) {
            val dirty = o1.currentToolboxItem

            // Lowercasing uses the default locale, so name ties can differ between locales.
            val pv = dirty.name.lowercase(Locale.getDefault())
            val v2 = o2.currentToolboxItem

            val otherName = v2.name.lowercase(Locale.getDefault())
            // Names that match after lowercasing, such as Foo and foo, fall through to a
            // productCode comparison.
            if (pv.compareTo(otherName) == 0) {
                if (o1.isReadOnly && o2.isReadOnly) {
                    order = o1.productCode.compareTo(o2.productCode)
                } else {
                    order = o1.productCode.compareTo(o2.productCode)
                }
            } else {
                order = pv.compareTo(otherName)
            }

        }else{
            
                order = Integer.compare(o1.index, o2.index)
            
        }
        return order
    }
}
