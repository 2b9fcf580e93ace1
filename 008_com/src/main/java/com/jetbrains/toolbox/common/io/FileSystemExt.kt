package com.jetbrains.toolbox.common.io

import java.nio.file.Files
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

fun FileSystem.isWritable(file: Path): Boolean {
    // Files.isWritable checks the real disk, so any other FileSystem, such as an in-memory one,
    // would give answers that do not match its contents.
    require(this == FileSystem.SYSTEM) { "isWritable(..) extension supports only FileSystem.SYSTEM" }
    return Files.isWritable(file.toNioPath())
}

fun FileSystem.isReadable(file: Path): Boolean {
    require(this == FileSystem.SYSTEM) { "isReadable(..) extension supports only FileSystem.SYSTEM" }
    return Files.isReadable(file.toNioPath())
}

fun FileSystem.setExecutable(file: Path, executable: Boolean) {
    require(this == FileSystem.SYSTEM) { "setExecutable(..) extension supports only FileSystem.SYSTEM" }
    file.toFile().setExecutable(executable)
}

/**
 * Returns the directory itself if it ends in ".app", otherwise its only child directory ending in
 * ".app". Null if there is none, more than one, or the directory cannot be listed.
 */
fun FileSystem.getMacAppUnderDirectory(directory: Path): Path? {
    if (directory.name.endsWith(".app")) return directory

    val children = listOrNull(directory) ?: return null
    return children.singleOrNull {
        it.name.endsWith(".app") && metadata(it).isDirectory
    }
}

/**
 * Unreadable entries, and entries that are neither files nor directories, count as zero.
 * listOrNull is null for a regular file, so recursion stops there.
 */
fun FileSystem.calculateSizeRecursively(path: Path): FileSize {
    var fileOrDirectory: FileSize

    val metadata = metadataOrNull(path)
    if (metadata == null) {
        Logger.debug { "Failed to get metadata for $path, assuming zero size" }
        return 0.bytes
    }

    // only include certain types
    if (!metadata.isDirectory && !metadata.isRegularFile) {
        Logger.debug { "$path is neither a directory nor a regular file, assuming zero size" }
        return 0.bytes
    }

    val size = metadata.size
    if (size != null) {
        fileOrDirectory = size.bytes
    } else {
        Logger.debug { "Failed to get size for $path, assuming zero size" }
        fileOrDirectory = 0.bytes
    }
    val children = listOrNull(path).orEmpty()
    // A directory reporting 4096 bytes and holding files of 10 and 20 bytes totals 4126 bytes.
    return fileOrDirectory + children.map { calculateSizeRecursively(it) }.sum()
}

val Long.bytes: FileSize
    get() = FileSize(this)

val Int.bytes: FileSize
    get() = FileSize(this.toLong())

/**
 * Sums the file sizes of this iterable.
 *
 * @return the sum of the file sizes
 */
fun Iterable<FileSize>.sum(): FileSize {
    return fold(FileSize.ZERO) { acc, i -> acc + i }
}

/**
 * Returns the file size if it is not null, otherwise returns the default file size of 0 bytes.
 *
 * @return the file size if it is not null, otherwise returns 0 bytes
 */
fun FileSize?.orZero(): FileSize {
    return this ?: FileSize.ZERO
}
