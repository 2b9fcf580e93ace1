package com.jetbrains.app.daemon.openssh.askpass

/**
 * Answers what ssh asks through the askpass program (a password, a passphrase, a host key
 * confirmation), for the authentication session [sessionId]; null leaves the prompt unanswered.
 */
interface AskpassHandler {
  suspend fun handleAskpass(sessionId: String, prompt: String): String?
}
