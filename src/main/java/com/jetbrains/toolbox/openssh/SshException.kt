/*
 * Sealed root of SSH exceptions, so subclasses must live in this package and module.
 */
package com.jetbrains.toolbox.openssh

sealed class SshException(message: String) : Exception(message)
