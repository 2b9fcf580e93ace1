/*
 * Exposes a channel's What's New data as a StateFlow held in the view model's scope.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.WhatsNew
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Collection starts lazily with the first subscriber, and the value stays null until getWhatsNew
 * emits.
 */
private suspend fun whatsNewState(toolStateManager: ToolStateManager, channelId: ChannelId, viewModelScope: CoroutineScope): StateFlow<WhatsNew?> =
    toolStateManager.getWhatsNew(channelId).stateIn(viewModelScope, SharingStarted.Lazily, null)
