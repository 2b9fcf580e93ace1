/*
 * Wraps one message's bytes, storing the array as given without copying it.
 */
package com.jetbrains.toolbox.interop.bridge

class MessageBuffer(val buffer: ByteArray)
