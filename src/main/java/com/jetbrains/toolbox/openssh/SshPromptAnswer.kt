package com.jetbrains.toolbox.openssh

sealed interface SshPromptAnswer {
    /**
     * An answer to a fingerprint
     */
    enum class Fingerprint(val value: String) : SshPromptAnswer {
        YES("yes"),
        NO("no")
    }

    /**
     * An answer to password or passphrase
     */
    sealed interface Auth : SshPromptAnswer {
        /**
         * Only Answer carries text. Cancel and Skip hold no value.
         */
        data class Answer(val value: String) : Auth
        data object Cancel : Auth
        data object Skip : Auth
    }
}
