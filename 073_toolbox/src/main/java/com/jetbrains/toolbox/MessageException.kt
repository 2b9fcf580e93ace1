/*
 * Throwable whose nullable message is both overridden and handed to the Throwable constructor.
 */
package com.jetbrains.toolbox

class MessageException(override val message: String?) : Throwable(message)
