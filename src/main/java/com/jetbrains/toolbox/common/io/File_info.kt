package com.jetbrains.toolbox.common.io

import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFilePermissions
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * Function that returns space-separated file metadata.
 * For POSIX-compliant systems this is permissions, plus owner and group information.
 * On Windows, it returns ACL owner metadata.
 */
private val fileMetadata: (Path) -> String? by lazy {
    // The implementation is picked once per process, on first use.
    if (Os.isWindows) ::aclFileMetadata else ::posixFileMetadata
}

/**
 * Returns a string representation of the file: its metadata (when available), size and path,
 * separated by spaces, or a note that the file does not exist.
 */
internal fun FileSystem.info(path: okio.Path): String {
    // A missing path yields a note instead of an exception.
    val metadata = metadataOrNull(path) ?: return "$path: does not exist"

    // Directories show "<dir>". An unknown size is treated as 0.
    val size = if (metadata.isDirectory) {
        "<dir>"
    } else {
        humanFileSize(metadata.size ?: 0L)
    }

    // Permission and owner data are read only when isSystem() holds. Otherwise the string has just
    // the size and path.
    val additionalData = if (this.isSystem()) fileMetadata(path.toNioPath()) else null
    // A null metadata entry is dropped, e.g. "rwxr-xr-x o=u g=g <dir> /tmp".
    val resultString = listOfNotNull(additionalData, size, path).joinToString(" ")

    return resultString
}

private fun posixFileMetadata(path: Path): String? {
    return try {
        // An unsupported view or an unreadable file throws, and the error is logged and reported
        // as null.
        val posixAttr = Files.getFileAttributeView((path), PosixFileAttributeView::class.java).readAttributes()
        val permissions = PosixFilePermissions.toString(posixAttr.permissions())
        val owner = posixAttr.owner().name
        val group = posixAttr.group().name
        "$permissions o=$owner g=$group"
    } catch (e: Exception) {
        Logger.warn(e, "Unable to get POSIX metadata for $path")
        null
    }
}

private fun aclFileMetadata(path: Path): String? {
    return try {
        // A null view means ACLs are unsupported; this returns null without logging.
        val aclFileAttributes = Files.getFileAttributeView((path), AclFileAttributeView::class.java)
            ?: return null
        "o=${aclFileAttributes.owner}"
    } catch (e: Exception) {
        Logger.warn(e, "Unable to get ACL metadata for $path")
        null
    }
}
