/*
 * Carries the key path to confirm, answered through a Boolean callback.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

data class SshAgentAdditionConfirmationViewModel(val keyPath: String, val answer: (Boolean) -> Unit) : DialogViewModel
