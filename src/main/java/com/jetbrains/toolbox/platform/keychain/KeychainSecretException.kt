package com.jetbrains.toolbox.platform.keychain

/**
 * A secret could not be had: it is not in the keychain, was deleted, or reading it failed.
 */
class KeychainSecretException(message: String, cause: Throwable?) : Exception(message, cause)
