/*
 * Supplies UpdateItemState.ordering as the comparator for update item states.
 */
package com.jetbrains.toolbox.model

class ItemComparatorProvider {

    fun getComparator(): Comparator<UpdateItemState> {

        return UpdateItemState.ordering
    }
}
