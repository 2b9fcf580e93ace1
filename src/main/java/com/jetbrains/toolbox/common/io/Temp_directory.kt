/*
 * Chooses a random child name under a root that does not exist yet, and can also create it as a
 * directory.
 */
package com.jetbrains.toolbox.common.io

import kotlin.random.Random
import okio.FileSystem
import okio.Path

fun FileSystem.createTempDirectory(tempRoot: Path, prefix: String): Path {
    return getTempDirectory(tempRoot, prefix).also(::createDirectories)
}

fun FileSystem.getTempDirectory(tempRoot: Path, prefix: String): Path {
    var temp: Path
    do {
        // Draws a new random Long until the name is free, for example "prefix-42".
        temp = tempRoot / "$prefix-${Random.nextLong()}"
    } while (exists(temp))
    return temp
}
