/*
 * Holds the raw bytes that NativeMessagePump returns to native code.
 */
package com.jetbrains.toolbox.interop.nativegui

class NativeMessage(val payload: ByteArray)
