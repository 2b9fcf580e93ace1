/*
 * Carries a prompt with optional fingerprint and host, answered through a Boolean callback.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

data class SshFingerprintConfirmationViewModel(val prompt: String, val fingerprint: String?, val host: String?, val answer: (Boolean) -> Unit) : DialogViewModel
