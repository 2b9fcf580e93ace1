/*
 * Describes patch contents as string-pair entries with a total byte size.
 */
package com.jetbrains.toolbox.serialization

interface PatchContents {
    val entries: List<StringPair2>

    fun getSizeInBytes(): Long
}
