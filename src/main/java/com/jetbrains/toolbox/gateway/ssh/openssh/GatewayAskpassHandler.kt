package com.jetbrains.toolbox.gateway.ssh.openssh

import com.jetbrains.toolbox.openssh.SshAuthenticationManager
import com.jetbrains.toolbox.opensshAskpass.AskpassHandler
import kotlinx.coroutines.CancellationException
import org.tinylog.kotlin.Logger

/**
 * Answers the askpass program's prompts through the ssh authentication session the prompt
 * belongs to (its password, passphrase or host key question goes to that session's prompt
 * handler). A prompt no session can answer stays unanswered.
 */
class GatewayAskpassHandler(private val authenticationManager: SshAuthenticationManager) : AskpassHandler {
  override suspend fun handleAskpass(sessionId: String, prompt: String): String? =
    try {
      authenticationManager.requestInput(sessionId, prompt)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Logger.warn(e) { "Askpass prompt of session $sessionId was not answered" }
      null
    }
}
