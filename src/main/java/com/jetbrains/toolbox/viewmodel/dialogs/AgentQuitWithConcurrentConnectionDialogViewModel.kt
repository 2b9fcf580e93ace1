/*
 * Carries an address and host identity, plus a Boolean answer callback.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

data class AgentQuitWithConcurrentConnectionDialogViewModel(val address: String, val hostIdentity: String, val answer: (Boolean) -> Unit) : DialogViewModel
