/*
 * Holds a byte array and a name together; as a plain class, instances compare by identity.
 */
package com.jetbrains.toolbox

public class NamedBlob(
    val data: ByteArray,
    val name: String
)
