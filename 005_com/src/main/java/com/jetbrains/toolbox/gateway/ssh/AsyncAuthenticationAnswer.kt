/*
 * Resolves one SSH authentication prompt to an answer, skip or cancel, reusing a password stored
 * for the host before asking through a dialog kept on the session. Answers are saved per host, and
 * a skip marks the current auth method dismissed. Only a cancel closes the session and disconnects
 * the environment's single connectable feature.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions
import com.jetbrains.toolbox.manager.AuthenticationDialogResult
import kotlinx.coroutines.flow.update

private suspend fun asyncAuthenticationAnswer(
  host: String?,
  session: SshAuthenticationManager.AuthenticationSession,
  prompt: String,
  currentAuthMethod: String?,
): AuthenticationDialogResult {
  host?.let { host ->
    session.passwordStore.getPassword(session.id, host)?.let {
      return AuthenticationDialogResult.Answer(it)
    }
  }

  session.bodyState.value = prompt

  val dialogHandle = session.authDialogHandle
  // An open dialog handle is reused. Otherwise a new one is shown and kept, and dialogStack stays
  // raised while it is awaited; finally lowers it again even if the request fails.
  val result: AuthenticationDialogResult = dialogHandle?.request() ?: run {
    session.dialogStack.update { it + 1 }

    try {
      val newHandle = session.dialogManager.showAuthenticationDialog(
        session.id.environmentId,
        session.bodyState,
        session.errorState,
      )
      session.authDialogHandle = newHandle
      newHandle.request()
    } finally {
      session.dialogStack.update { it - 1 }
    }
  }

  session.errorState.value = null

  when (result) {
    is AuthenticationDialogResult.Answer -> {
      host?.let { host -> session.passwordStore.storePassword(session.id, host, result.answer) }
      return result
    }
    AuthenticationDialogResult.Skip -> {
      currentAuthMethod?.let { session.dismissed.update { s -> s + it } }
      // Clear the current method only if it is still the one being skipped.
      session.authMethodState.compareAndSet(currentAuthMethod, null)
      return result
    }
    // Only Cancel falls through to the disconnect below.
    AuthenticationDialogResult.Cancel -> session.close()
  }

  val env = DevEnvironmentManagerExtensions.findEnvironment(session.devEnvironmentManager, session.id)
    ?: return result
  env.getFeatures()?.filterIsInstance<DevEnvironmentFeature.Connectable>()?.singleOrNull()?.disconnect()

  return result
}
