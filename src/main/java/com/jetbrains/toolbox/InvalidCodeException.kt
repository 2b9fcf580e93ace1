package com.jetbrains.toolbox

/** Thrown when a code is invalid. */
class InvalidCodeException(message: String) : Exception(message)
