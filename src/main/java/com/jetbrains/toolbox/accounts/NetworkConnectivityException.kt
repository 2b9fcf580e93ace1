/*
 * Declares an Exception subclass whose only state is the message it passes to Exception.
 */
package com.jetbrains.toolbox.accounts

class NetworkConnectivityException(message: String) : Exception(message)
