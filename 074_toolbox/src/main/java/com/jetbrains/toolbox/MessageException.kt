/*
 * Exception type holding a message only, without any cause.
 */
package com.jetbrains.toolbox

class MessageException(message: String) : Exception(message)
