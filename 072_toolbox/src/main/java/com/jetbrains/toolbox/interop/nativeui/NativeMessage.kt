/*
 * Holds one raw byte payload that the pump hands to the native side.
 */
package com.jetbrains.toolbox.interop.nativeui

class NativeMessage(val data: ByteArray)
