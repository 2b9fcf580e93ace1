/*
 * Throwable whose constructor requires a non-null message string.
 */
package com.jetbrains.toolbox

class NonNullMessageException(message: String) : Throwable(message)
