package com.jetbrains.toolbox

/**
 * An [Exception] with 'cause' initialized.
 *
 * @constructor
 * @param message Exception message.
 * @param cause The cause to be chained.
 */
class ChainedException(message: String, cause: Throwable? = null): Exception(message, cause)
