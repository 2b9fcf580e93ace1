package com.jetbrains.toolbox.interop.bridge

/**
 * Wraps a byte array holding a single message.
 * @param[buffer] The message bytes
 */
class MessageBuffer(val buffer: ByteArray)
