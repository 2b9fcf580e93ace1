/*
 * A dialog with an ok and a cancel button. answer takes a Boolean, so one callback reports either
 * choice. providerName is kept private.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree

data class ConfirmationDialogViewModel(
    private val providerName: String?,
    val title: LocalizableString,
    val content: List<DescriptionTree>,
    val okButtonText: LocalizableString,
    val cancelButtonText: LocalizableString,
    val answer: (Boolean) -> Unit
) : DialogViewModel
