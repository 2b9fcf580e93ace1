/*
 * Wraps one message's raw bytes as a single value for a typed queue.
 */
package com.jetbrains.toolbox.interop.nativegui

class MessageBytes(val data: ByteArray)
