/*
 * Returns a dialog result's answer text, or an empty string otherwise.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.manager.AuthenticationDialogResult

private fun passwordAnswer(result: AuthenticationDialogResult): String =
  (result as? AuthenticationDialogResult.Answer)?.answer ?: ""
