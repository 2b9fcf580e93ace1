package com.jetbrains.toolbox

/**
 * A [Throwable] with an error message.
 *
 * @constructor
 * @param message Error message.
 */
class MessageException(message: String): Throwable(message)
