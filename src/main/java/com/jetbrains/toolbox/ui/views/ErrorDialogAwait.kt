package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.gateway.GatewayUiDialogsHandler

// Hides the dialog once the error's future completes, whether normally or exceptionally.
internal suspend fun awaitErrorDialog(
    messageModel: GatewayUiDialogsHandler.DialogModel.ErrorDescription,
    isVisible: MutableState<Boolean>,
) {
    // Registering the callback returns at once, so this never suspends waiting for completion.
    messageModel.future.handle { _, _ ->
        isVisible.value = false
    }
}
