/*
 * A stateless singleton callback that, given a ConfigStore, calls retainNames and then
 * retainSections on it, in that order.
 */
package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.ConfigStore
import kotlin.jvm.internal.Lambda

internal object RefreshHandler : Lambda<Unit>(1), (ConfigStore) -> Unit {

    override fun invoke(p1: ConfigStore) {
        refresh(p1)
    }


    fun refresh(configStore: ConfigStore) {
        configStore.retainNames()
        configStore.retainSections()
    }

}
