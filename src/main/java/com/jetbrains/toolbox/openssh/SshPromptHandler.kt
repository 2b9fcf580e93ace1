package com.jetbrains.toolbox.openssh

interface SshPromptHandler {
    /**
     * Overloads are chosen by prompt type, and a fingerprint prompt gets a yes/no answer instead
     * of an Auth.
     */
    suspend fun handle(sessionId: String, prompt: SshPrompt.Password): SshPromptAnswer.Auth
    suspend fun handle(sessionId: String, prompt: SshPrompt.Passphrase): SshPromptAnswer.Auth
    suspend fun handle(sessionId: String, prompt: SshPrompt.Fingerprint): SshPromptAnswer.Fingerprint

    /**
     * Asks the user whether the private key should be added to the SSH agent.
     */
    suspend fun shouldAddKeyToSshAgent(sessionId: String): Boolean

    suspend fun notifyAddKeyToAgentFailed(keyPath: String, errorMessage: String)

    /**
     * Unlike the other members, not suspending, so it can be called outside a coroutine.
     */
    fun reportError(title: String, message: String)
    /**
     * Has an empty default body, so implementations need not override it.
     */
    suspend fun onAuthSessionClose(sessionId: String) { }
}
