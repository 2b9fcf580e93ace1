/*
 * Declares an exception that carries a message only, with no cause attached.
 */
package com.jetbrains.toolbox

class RequestFailedException(message: String): Exception(message)
