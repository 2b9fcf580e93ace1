package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.openssh.SshExecutable

/**
 * A choice of the advanced section's SSH client select: the default client, one of the detected
 * executables, or a path the user types (Custom).
 */
sealed interface SshExecutableItem {
  data object Default : SshExecutableItem
  data object Custom : SshExecutableItem
  data class Entry(val sshExecutable: SshExecutable) : SshExecutableItem
}
