/*
 * Builds a one-line description of a path for logs: platform metadata, a readable size or "<dir>",
 * then the path. It also offers attribute reading and directory listing that return null instead
 * of throwing IOException, which forceDeleteRecursively relies on.
 */
package com.jetbrains.toolbox.common.io

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.formatting.humanFileSize
import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFilePermissions

@Suppress("FunctionName")
private val LOG = Logger.tag("IoUtils")

/**
 * The metadata reader is chosen once, on first use, from the current OS.
 */
private val fileMetadata by lazy {
  if (Os.isWindows) ::aclFileMetadata else ::posixFileMetadata
}

private fun posixFileMetadata(path: Path): String? {
  return try {
    val posixAttributes = Files.getFileAttributeView(path, PosixFileAttributeView::class.java).readAttributes()
    // The result reads like "rw-r--r-- o=<owner> g=<group>".
    val permissions = PosixFilePermissions.toString(posixAttributes.permissions())
    val owner = posixAttributes.owner().name
    val group = posixAttributes.group().name

    "$permissions o=$owner g=$group"
  }
  catch (e: Exception) {
    LOG.warn("Unable to get POSIX metadata for $path", e)
    null
  }
}

private fun aclFileMetadata(path: Path): String? {
  return try {
    // Returns null when the file system offers no ACL view.
    val aclView = Files.getFileAttributeView(path, AclFileAttributeView::class.java) ?: return null
    "o=${aclView.owner}"
  }
  catch (e: Exception) {
    LOG.warn("Unable to get ACL metadata for $path", e)
    null
  }
}

fun info(path: Path): String {
  // Links are followed here, so a broken link reports "does not exist".
  val attributes = readAttributesOrNull(path) ?: return "$path: does not exist"

  val size = if (attributes.isDirectory) "<dir>" else humanFileSize(attributes.size())
  // Metadata is read only on the default file system; paths from others, such as a zip file
  // system, get just the size and path.
  val additionalData = if (path.fileSystem == FileSystems.getDefault()) fileMetadata(path) else null
  // A null metadata entry is dropped, giving for example "<dir> /tmp/x".
  return listOfNotNull(additionalData, size, path).joinToString(separator = " ")
}

fun readAttributesOrNull(path: Path, vararg options: LinkOption) : BasicFileAttributes? {
  return try {
    Files.readAttributes(path, BasicFileAttributes::class.java, *options)
  }
  catch (ignore: IOException) {
    null
  }
}

fun Path.listOrNull(): List<Path>? {
  return try {
    // `use` closes the directory stream; a non-directory or unreadable path gives null.
    Files.list(this).use { it.toList() }
  }
  catch (ignore: IOException) {
    null
  }
}
