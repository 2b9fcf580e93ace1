/*
 * Immutable options for starting a process; the defaults give no extra arguments, user-level run
 * mode and output and error callbacks that drop text.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.RunAsMode

data class ProcessParameters(
  val arguments: List<String> = emptyList(),
  val wait: Boolean = false,
  val background: Boolean = false,
  val additionalEnvironment: Map<String, String> = emptyMap(),
  val asAdmin: RunAsMode = RunAsMode.RunAsUser,
  val handleOut: (String) -> Unit = {},
  val handleErr: (String) -> Unit = {},
)
