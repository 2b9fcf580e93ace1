/*
 * An error dialog carrying the Throwable to show, an ok label and an answer callback.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

import com.jetbrains.toolbox.api.localization.LocalizableString

data class GatewayErrorDialogViewModel(
    val providerName: String,
    private val devEnvironmentId: String?,
    val okButtonText: LocalizableString,
    val error: Throwable,
    val answer: () -> Unit,
) : DialogViewModel
