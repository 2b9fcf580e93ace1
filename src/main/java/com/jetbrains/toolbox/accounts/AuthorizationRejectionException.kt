package com.jetbrains.toolbox.accounts

/**
 * Simple way to signal rejected flow errors
 */
class AuthorizationRejectionException(message: String) : Exception(message)
