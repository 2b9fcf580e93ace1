/*
 * Dialog model that holds a callback, which receives the GdprLogsConfirmationResult chosen in the
 * dialog.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

import com.jetbrains.toolbox.manager.GdprLogsConfirmationResult

data class GdprLogsConfirmationDialogViewModel(
    val answer: (GdprLogsConfirmationResult) -> Unit
) : DialogViewModel
