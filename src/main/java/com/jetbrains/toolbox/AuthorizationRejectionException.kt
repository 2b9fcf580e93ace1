/*
 * Declares a module-internal exception that carries only a message, with no cause attached.
 */
package com.jetbrains.toolbox

internal class AuthorizationRejectionException(message: String) : Exception(message)
