package com.jetbrains.toolbox.accounts

/**
 * No valid authorization is left for an account; the user has to log in again.
 */
class LoginRequiredException(message: String, cause: Throwable? = null) : Exception(message, cause)
