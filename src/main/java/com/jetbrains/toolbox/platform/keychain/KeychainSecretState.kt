package com.jetbrains.toolbox.platform.keychain

/**
 * State of [KeychainSecret]. Secret is located in [Value], or obtaining it failed ([Failure]).
 */
sealed interface KeychainSecretState<T : Any> {
  /**
   * Failure implements this as a throwing getter, so failures surface when value is read.
   */
  val value: T

  /**
   * The secret could not be obtained or was deleted, so there is no secret value. The details are in [message] and [cause].
   * @property message Explanation why a secret could not be obtained
   * @property cause Cause why a secret could not be obtained
   * @property deleted Indicates whether this failure was caused by a deletion operation
   */
  class Failure<T : Any>(private val message: String, private val cause: Throwable?, val deleted: Boolean) : KeychainSecretState<T> {
    /**
     * Typed Nothing because both branches throw.
     */
    override val value: Nothing
      get() {
        if (deleted) {
          throw KeychainSecretException("Secret was deleted: $message", cause)
        }
        else {
          throw KeychainSecretException(message, cause)
        }
      }
  }

  /**
   * Secret value
   */
  class Value<T : Any>(override val value: T) : KeychainSecretState<T>
}
