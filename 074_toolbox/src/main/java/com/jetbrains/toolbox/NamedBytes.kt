/*
 * Pairs a byte array with a name; compares by identity, not content.
 */
package com.jetbrains.toolbox

class NamedBytes(val data: ByteArray, val name: String)
