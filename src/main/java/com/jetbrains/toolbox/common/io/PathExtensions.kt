package com.jetbrains.toolbox.common.io

import okio.Path

/**
 * Null when the name has no dot; "a.tar.gz" gives "gz".
 */
val Path.extensionWithoutDot: String?
    get() {
        val name = name
        val lastDotIdx = name.lastIndexOf('.')
        return if (lastDotIdx == -1) null else name.substring(lastDotIdx + 1)
    }

/**
 * Walks up other's parents, so every path contains itself.
 */
fun Path.contains(other: Path): Boolean {
    var parent: Path? = other
    while (parent != null) {
        if (this == parent) return true
        parent = parent.parent
    }
    return false
}

/**
 * The name up to its last dot, or the whole name when it has none: "a.tar.gz" gives "a.tar".
 */
val Path.nameWithoutExtension: String
    get() = name.substringBeforeLast('.')
