/*
 * Extension helpers for okio file systems: permission queries and setters, a macOS .app bundle
 * lookup, recursive size totals and FileSize helpers. The permission functions go through java.nio
 * Files or java.io.File on the real disk, so each first refuses to run on the main thread and then
 * requires the receiver to be FileSystem.SYSTEM, possibly wrapped in ForwardingFileSystem layers.
 */
package com.jetbrains.toolbox.common.io

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import java.nio.file.Files
import okio.FileSystem
import okio.ForwardingFileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Unwraps ForwardingFileSystem layers recursively, so a forwarder around a forwarder around SYSTEM
 * still counts as the system file system.
 */
fun FileSystem.isSystem(): Boolean =
    this == FileSystem.SYSTEM || (this is ForwardingFileSystem && delegate.isSystem())

fun FileSystem.isWritable(file: Path): Boolean {
    assertNotMainThread()
    requireSystemFS("isWritable")
    return Files.isWritable(file.toNioPath())
}

fun FileSystem.isReadable(file: Path): Boolean {
    assertNotMainThread()
    requireSystemFS("isReadable")
    return Files.isReadable(file.toNioPath())
}

fun FileSystem.isExecutable(file: Path): Boolean {
    assertNotMainThread()
    requireSystemFS("isExecutable")
    return Files.isExecutable(file.toNioPath())
}

fun FileSystem.setReadable(file: Path, readable: Boolean, ownerOnly: Boolean) {
    assertNotMainThread()
    requireSystemFS("setReadable")
    file.toFile().setReadable(readable, ownerOnly)
}

fun FileSystem.setWritable(file: Path, writable: Boolean, ownerOnly: Boolean) {
    assertNotMainThread()
    requireSystemFS("setWritable")
    file.toFile().setWritable(writable, ownerOnly)
}

fun FileSystem.setExecutable(file: Path, executable: Boolean, ownerOnly: Boolean = true) {
    assertNotMainThread()
    requireSystemFS("setExecutable")
    file.toFile().setExecutable(executable, ownerOnly)
}

/**
 * Throws IllegalArgumentException through require, naming the calling extension in the message.
 */
private fun FileSystem.requireSystemFS(methodName: String) {
    require(isSystem()) { "${methodName}(..) extension supports only FileSystem.SYSTEM" }
}

/**
 * A directory whose own name ends in .app is returned as is. Otherwise exactly one child .app
 * directory must exist: zero or several matches, or a directory that cannot be listed, give null.
 */
fun FileSystem.getMacAppUnderDirectory(directory: Path): Path? {
    if (directory.name.endsWith(".app"))
        return directory

    return listOrNull(directory)?.singleOrNull { it.name.endsWith(".app") && metadata(it).isDirectory }
}

/**
 * Adds a directory's own reported size to the sizes of its children, depth first. Missing
 * metadata, entries that are neither directories nor regular files, and unknown sizes all count as
 * zero. For example, a directory reporting 4096 bytes that holds files of 10 and 20 bytes totals
 * 4126.
 */
fun FileSystem.calculateSizeRecursively(path: Path): FileSize {
    val metaData = metadataOrNull(path) ?: run {
        Logger.debug { "Failed to get metadata for $path, assuming zero size" }
        return 0.bytes
    }

    if (!metaData.isDirectory && !metaData.isRegularFile) {
        Logger.debug { "$path is neither a directory nor a regular file, assuming zero size" }
        return 0.bytes
    }

    val ownSize = metaData.size
        ?.let { size -> size.bytes }
        ?: run {
            Logger.debug { "Failed to get size for $path, assuming zero size" }
            0.bytes
        }

    // listOrNull gives null for a regular file, so the recursion stops there and an empty list is
    // summed.
    return ownSize + (listOrNull(path) ?: emptyList()).map { calculateSizeRecursively(it) }.sum()
}

val Long.bytes: FileSize
    get() = FileSize(this)

val Int.bytes: FileSize
    get() = FileSize(this.toLong())

fun Iterable<FileSize>.sum(): FileSize =
    fold(
        0.bytes
    ) { acc, size ->
        acc + size
    }

fun FileSize?.orZero(): FileSize =
    this ?: FileSize.ZERO
