/*
 * Ignores each UpdateInfo's contents and suspends on fireUpdate once per emitted value.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.UpdateInfo
import kotlinx.coroutines.flow.FlowCollector

class UpdateInfoCollector(private val fireUpdate: suspend () -> Unit) : FlowCollector<UpdateInfo> {
    override suspend fun emit(value: UpdateInfo) {
        fireUpdate()
    }
}
