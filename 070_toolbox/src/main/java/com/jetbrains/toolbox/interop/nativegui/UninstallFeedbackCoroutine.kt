/*
 * Forwards uninstall feedback: when invoked with an item and its dialog parameters, it wraps both
 * in one ItemState and emits it on the service's uninstall feedback requests.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ApiClient
import com.jetbrains.toolbox.ItemState
import com.jetbrains.toolbox.model.ChannelState
import com.jetbrains.toolbox.model.DialogParams

// Passes an item's uninstall feedback request on to the service.
internal class UninstallFeedbackCoroutine(private val service: ApiClient) : suspend (ChannelState, DialogParams) -> Unit {
    override suspend fun invoke(item: ChannelState, uninstallFeedback: DialogParams) {
        service.uninstallFeedbackRequests().emit(ItemState(item, uninstallFeedback))
    }
}
