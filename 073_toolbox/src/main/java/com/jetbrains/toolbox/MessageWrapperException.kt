/*
 * Exception wrapping a message and an optional cause, null by default.
 */
package com.jetbrains.toolbox

class MessageWrapperException(message:String, cause:Throwable? = null) : Exception(message, cause)
