/*
 * Carries a key path and failure reason, plus a callback without arguments.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

data class SshAddFailureDialogViewModel(val keyPath: String, val reason: String, val answer: () -> Unit) : DialogViewModel
