/*
 * Parsed ssh prompts. Only Fingerprint may lack its host and fingerprint, so its handlers must
 * cope with nulls, while Password always names its host.
 */
package com.jetbrains.toolbox.openssh

sealed interface SshPrompt {
    /**
     * An untrimmed output from ssh stream
     */
    val originalPrompt: String

    class Password(override val originalPrompt: String, val host: String) : SshPrompt
    class Fingerprint(override val originalPrompt: String, val host: String?, val fingerprint: String?) : SshPrompt
    class Passphrase(override val originalPrompt: String) : SshPrompt
}
