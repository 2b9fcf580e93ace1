/*
 * Sealed root of SSH failures; subclasses must stay in this package and module.
 */
package com.jetbrains.toolbox.openssh

sealed class SshException(message: String) : Exception(message)
