/*
 * Wraps a ProductDescriptor as a function over ConfigStore; invoking it calls updateEntry with the
 * descriptor's id and version and does nothing else.
 */
package com.jetbrains.toolbox

import kotlin.jvm.functions.Function1

internal class ShowDialogAction(
    private val session: ProductDescriptor
) : Function1<ConfigStore, Unit> {

    override fun invoke(p1: ConfigStore) {
        showDialog(p1)
    }

    fun showDialog(store: ConfigStore) {
        store.updateEntry(
            session.id,
            session.version
        )
    }

}
