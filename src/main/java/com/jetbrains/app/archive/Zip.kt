/*
 * Extracts a zip archive into a directory, checking each entry's path and each symlink target
 * against the destination before writing anything. unzip runs unpackZip inside runInterruptible,
 * so cancelling the coroutine interrupts the thread, and the per-entry Thread.interrupted check
 * then aborts with InterruptedException. Entries are handled in archive order: directories are
 * created, symlinks are recreated only on Unix with the default file system, and all other entries
 * are copied as regular files. Timestamps and permissions are restored only on the default file
 * system, and permissions only for entries marked as Unix on a Unix OS.
 */
package com.jetbrains.app.archive

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.warn
import com.jetbrains.app.logger.tag
import com.jetbrains.app.os.Os
import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import kotlin.io.path.createDirectories
import kotlin.io.path.createParentDirectories
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.fileAttributesView
import kotlin.io.path.outputStream
import kotlinx.coroutines.runInterruptible
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipFile

suspend fun unzip(archive: Path, destinationDirectory: Path) {
    runInterruptible {
        unpackZip(archive, destinationDirectory)
    }
}

private val LOG = Logger.tag("unzip")

/**
 * Make sure relative path is inside the target dir.
 * Otherwise, we have a Zip Slip vulnerability.
 */
private fun ensureRelativePathInside(destinationDir: Path, childName: String): Path {
    val normalizedDir = destinationDir.normalize()
    // Normalizing collapses '..' segments: with destination /out, the name ../etc/x becomes
    // /etc/x, which fails the check below.
    val file = destinationDir.resolve(childName).normalize()

    // Path.startsWith compares whole name elements, so /out2/x is not treated as inside /out.
    if (!file.startsWith(normalizedDir))
        throw IOException("Entry '$childName' is outside of the target dir '$destinationDir'")

    return file
}

/**
 * Make sure a symbolic link target resolves inside the target dir.
 */
private fun ensureLinkTargetInside(destinationDir: Path, link: Path, target: Path) {
    val realDir = destinationDir.toRealPath()
    // toRealPath needs the parent to exist, which createParentDirectories ensures first; an
    // absolute target replaces the parent when resolved and is checked as given.
    val resolved = link.parent.toRealPath().resolve(target).normalize()

    if (!resolved.startsWith(realDir))
        throw IOException("Symlink '$link' -> '$target' points outside of the target dir '$destinationDir'")
}

private fun unpackZip(archive: Path, destinationDirectory: Path) {

    // Metadata is only written when this is true, since other file systems may lack these
    // attribute views.
    val isSystem = destinationDirectory.fileSystem == FileSystems.getDefault()

    if (!isSystem) {
        LOG.warn("Skipping file metadata (timestamps, permissions) because the target FS (${destinationDirectory.fileSystem}) is not default")
    }


    Files.newByteChannel(archive, StandardOpenOption.READ).use { channel ->
        ZipFile.builder().setSeekableByteChannel( channel ).get().use { zip ->

            for (zipEntry in zip.getEntries()) {
                // Interruption is polled once per entry, so a single large entry is copied to the
                // end before this check runs again.
                if (Thread.interrupted()) throw InterruptedException()

                val name = zipEntry.name
                val newFile = ensureRelativePathInside(destinationDirectory, name)

                if (zipEntry.isDirectory) {
                    newFile.createDirectories()
                } else {
                    // Parents are created explicitly because an archive may list files without
                    // separate directory entries.
                    newFile.createParentDirectories()
                    if (zipEntry.isUnixSymlink && isSystem && Os.isUnix) {
                        /* symlink support */
                        val bytes = zip.getInputStream(zipEntry).use { it.readBytes() }
                        // The symlink entry's content is its target path, decoded with the
                        // platform default charset.
                        val target = Path.of(String(bytes))
                        ensureLinkTargetInside(destinationDirectory, newFile, target)
                        newFile.createSymbolicLinkPointingTo(target)
                    } else {
                        if (zipEntry.isUnixSymlink) LOG.warn(
                            "Creating the symlink '$newFile' as a simple file because the OS (${Os.current}) is not UNIX (then admin rights are needed)" +
                            " or/and the target FS (${newFile.fileSystem}) is not default"
                        )
                        // CREATE_NEW makes a second entry with the same name, or an already
                        // existing file, fail instead of overwriting it.
                        newFile.outputStream(StandardOpenOption.CREATE_NEW).use { output ->
                            zip.getInputStream(zipEntry).use { input ->
                                input.copyTo(output)
                            }
                        }
                    }
                }

                if (isSystem) {
                    // Links are skipped; for other files setTimes leaves any time passed as null
                    // unchanged.
                    if (!Files.isSymbolicLink(newFile)) {
                        val attributes = newFile.fileAttributesView<BasicFileAttributeView>(LinkOption.NOFOLLOW_LINKS)

                        attributes.setTimes(
                            /* lastModifiedTime = */ zipEntry.lastModifiedTime,
                            /* lastAccessTime = */ zipEntry.lastAccessTime,
                            /* createTime = */ zipEntry.creationTime,
                        )
                    }

                    // POSIX
                    // Symbolic links are not supported either (they have the access code 777)
                    if (Os.isUnix && zipEntry.platform == ZipArchiveEntry.PLATFORM_UNIX && !zipEntry.isUnixSymlink) {
                        // Example: mode 0755 yields owner read/write/execute plus group and others
                        // read/execute.
                        val permissions = permissionsFromMode(zipEntry.unixMode)
                        Files.setPosixFilePermissions(newFile, permissions)
                    }
                }
            }
        }
    }
}

/**
 * Only the low nine permission bits are read, so file-type bits in a Unix mode are ignored.
 */
private fun permissionsFromMode(mode: Int): Set<PosixFilePermission> {
    val set = mutableSetOf<PosixFilePermission>()
    addIf(mode, set, 1 shl 8, PosixFilePermission.OWNER_READ)
    addIf(mode, set, 1 shl 7, PosixFilePermission.OWNER_WRITE)
    addIf(mode, set, 1 shl 6, PosixFilePermission.OWNER_EXECUTE)
    addIf(mode, set, 1 shl 5, PosixFilePermission.GROUP_READ)
    addIf(mode, set, 1 shl 4, PosixFilePermission.GROUP_WRITE)
    addIf(mode, set, 1 shl 3, PosixFilePermission.GROUP_EXECUTE)
    addIf(mode, set, 1 shl 2, PosixFilePermission.OTHERS_READ)
    addIf(mode, set, 1 shl 1, PosixFilePermission.OTHERS_WRITE)
    addIf(mode, set, 1 shl 0, PosixFilePermission.OTHERS_EXECUTE)

    return set.toSet()
}

private fun addIf(mode: Int, set: MutableSet<PosixFilePermission>, mask: Int, permission: PosixFilePermission) {
    if ((mode and mask) != 0) set.add(permission)
}
