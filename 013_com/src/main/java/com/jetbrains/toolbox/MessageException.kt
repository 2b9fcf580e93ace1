/*
 * Throwable subclass that carries just a message string.
 */
package com.jetbrains.toolbox

class MessageException(message: String) : Throwable(message)
