/*
 * Callback that, given an AbstractItemListener, submits the captured FileEntry's local entry to
 * it.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda
import kotlin.jvm.functions.Function1

internal class ItemSubmitter(private val item: FileEntry) : Lambda<Unit>(1), Function1<AbstractItemListener, Unit> {

    override fun invoke(listener: AbstractItemListener) {
        listener.submitItem(item.getLocalEntry())
    }
}
