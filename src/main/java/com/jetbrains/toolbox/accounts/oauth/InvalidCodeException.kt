package com.jetbrains.toolbox.accounts.oauth

/**
 * An authorization response that does not belong to the login in progress.
 */
class InvalidCodeException(message: String) : Exception(message)
