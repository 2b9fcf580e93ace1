package com.jetbrains.toolbox.interop.nativebridge

/**
 * Wraps a binary message buffer exchanged with native code.
 *
 * It encapsulates the byte array payload in a lightweight container
 * that is passed through the message channel.
 *
 * @property buffer The raw byte array representing the message content.
 */
class MessageBuffer(val buffer: ByteArray)
