/*
 * Carries why an installation may fail and a callback receiving the user's boolean answer.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

data class ToolInstallationMayFailDialogViewModel(val reason: String, val answer: (Boolean) -> Unit) : DialogViewModel
