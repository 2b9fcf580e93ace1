/*
 * Carries a host with optional user and port, answered through a Boolean callback.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

data class SshEnvironmentAdditionDialogViewModel(val host: String, val user: String?, val port: Int?, val answer: (Boolean) -> Unit) : DialogViewModel
