/*
 * Holds the raw reply bytes that NativePump queues for the native side.
 */
package com.jetbrains.toolbox.interop.nativegui

class NativeResult internal constructor(val payload: ByteArray)
