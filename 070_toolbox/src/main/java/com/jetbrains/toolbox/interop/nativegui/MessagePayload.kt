/*
 * Wraps a raw byte array as the element type of NativeMessagePump's messageQueue.
 */
package com.jetbrains.toolbox.interop.nativegui

class MessagePayload(val bytes: ByteArray)
