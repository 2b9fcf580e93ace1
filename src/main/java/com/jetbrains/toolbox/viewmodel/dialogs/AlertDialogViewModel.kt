/*
 * An alert with a level, title, content and a single button. Since answer is a lambda, two models
 * with equal text but different callbacks are not equal.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.manager.AlertLevel

data class AlertDialogViewModel(
    val providerName: String?,
    val alertLevel: AlertLevel,
    val title: LocalizableString,
    val content: List<DescriptionTree>,
    val okButtonText: LocalizableString,
    val answer: () -> Unit,
) : DialogViewModel
