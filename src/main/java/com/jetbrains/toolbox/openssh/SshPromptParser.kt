package com.jetbrains.toolbox.openssh

object SshPromptParser {

    private val PASSWORD_REGEX = "([a-zA-Z0-9\\-_@.()]*)('s)?\\s*[pP]assword:".toRegex()

    // example output:
    // > Are you sure you want to continue connecting (yes/no)? no
    // > Host key verification failed.
    // The authenticity of host 'github.com' can't be established.
    // > ED25519 key fingerprint is SHA256:+DiY3wvvV6TuJJhbpZisF/zLDA0zPMSvHdkr4UvCOqU.
    // RSA key fingerprint is SHA256:nThbg6kXUpJWGl7E1IGOCspRomTxdCARLviKw6E5SY8.
    // > This key fingerprint is SHA256:ABCDEF.
    private val FINGERPRINT_MATCH_REGEX: String = "Are you sure you want to continue connecting"
    private val FINGERPRINT_HOST_REGEX = "The authenticity of host '(.+)' can't be established.".toRegex()
    /**
     * Greedy up to the last period on the line: "This key fingerprint is SHA256:ABCDEF." captures
     * "SHA256:ABCDEF".
     */
    private val FINGERPRINT_REGEX = "fingerprint\\sis\\s(.+)\\.".toRegex()

    // example output:
    // [F,foo]identity.pub->": (no passphrase)
    // [F,foo]identity.pub->": passphrase
    private val PASSPHRASE_REGEX = "passphrase".toRegex()

    private fun parseAsPassword(prompt: String): SshPrompt.Password? {
        val result = PASSWORD_REGEX.find(prompt)
        // Group 1 can match zero characters, so a match always has it; null comes only from no
        // match.
        val userHost = result?.groupValues?.getOrNull(1) ?: return null
        return SshPrompt.Password(prompt, userHost)
    }

    private fun parseAsFingerprint(prompt: String): SshPrompt.Fingerprint? {
        val fingerprintResult = FINGERPRINT_REGEX.find(prompt)
        val hostResult = FINGERPRINT_HOST_REGEX.find(prompt)
        // Needs the confirmation question plus a host or a fingerprint; either of those may still
        // be null.
        return if ((FINGERPRINT_MATCH_REGEX in prompt)
            && (fingerprintResult != null || hostResult != null)) {
            SshPrompt.Fingerprint(
                prompt, hostResult?.groupValues?.getOrNull(1), fingerprintResult?.groupValues?.getOrNull(1)
            )
        } else null
    }

    private fun parseAsPassphrase(prompt: String): SshPrompt.Passphrase? {
        // Case-sensitive and matches anywhere, including "(no passphrase)".
        return if (PASSPHRASE_REGEX.containsMatchIn(prompt)) {
            SshPrompt.Passphrase(prompt)
        } else null
    }

    fun parse(prompt: String): SshPrompt {
        // Order matters: the first parser returning non-null wins.
        val services: List<(String) -> SshPrompt?> = listOf(::parseAsPassword, ::parseAsFingerprint, ::parseAsPassphrase)
        // Throws NoSuchElementException when no parser recognises the prompt.
        return services.firstNotNullOf { service -> service(prompt) }
    }
}
