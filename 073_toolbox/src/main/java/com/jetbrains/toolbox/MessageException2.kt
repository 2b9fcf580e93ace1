/*
 * Exception carrying only a message, with no cause attached.
 */
package com.jetbrains.toolbox

class MessageException2(message: String) : Exception(message)
