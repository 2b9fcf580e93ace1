/*
 * Wraps one serialized message as a byte array, holding the array as given.
 */
package com.jetbrains.toolbox.interop.handlers

class MessageBytes(val bytes: ByteArray)
