/*
 * Unpacks a ZIP archive into a destination directory through an okio FileSystem, with extract
 * running the blocking unpackZip so coroutine cancellation can interrupt it. Each entry path is
 * resolved and rejected if it lies outside the destination. Entries become directories, streamed
 * files, or real symlinks (the last only on a Unix system file system, after a target check). On
 * the system file system, timestamps and Unix permissions are then copied from each entry.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.io.isSystem
import com.jetbrains.toolbox.common.io.toSeekableByteChannel
import com.jetbrains.toolbox.common.platform.OS
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import kotlinx.coroutines.runInterruptible
import okio.FileSystem
import okio.Path
import okio.buffer
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipFile
import org.tinylog.kotlin.Logger

class ZipExtractor(private val fileSystem: FileSystem) : NonStrippingExtractor {

	override val supportedArchiveExtensions: Set<FileExtension>
		get() = setOf(FileExtension("zip"))

	/**
	 * Returns the checked path, so the caller writes exactly where the check passed; a name
	 * resolving outside destinationDir aborts the whole extraction.
	 */
	private fun ensureRelativePathInside(destinationDir: Path, childName: String) =
		destinationDir.resolve(childName)
			.also { if (!destinationDir.contains(it)) throw IOException("Entry '$childName' is outside of the target dir '$destinationDir'") }

	private fun ensureSymlinkTargetInside(destinationDir: Path, link: Path, target: String) {
		// Resolving against the link's own directory with normalization judges a relative target
		// like ../x where it really points.
		val resolvedTarget = link.parent!!.resolve(target, normalize = true)
		if (!destinationDir.normalized().contains(resolvedTarget))
			throw IOException("Symlink '$link' points to '$target', which is outside of the target dir '$destinationDir'")
	}

	private fun FileSystem.ensureDirectories(path: Path) {
		if (!exists(path))
			createDirectories(path)
		else {
			if (!metadata(path).isDirectory) throw IOException("Failed to create directory '$path': a file already exists")
		}
	}

	private fun MutableSet<PosixFilePermission>.addPermissions(prefix: String, mode: Int) {
		if (mode and 1 == 1) {
			add(PosixFilePermission.valueOf("${prefix}_EXECUTE"))
		}
		if (mode and 2 == 2) {
			add(PosixFilePermission.valueOf("${prefix}_WRITE"))
		}
		if (mode and 4 == 4) {
			add(PosixFilePermission.valueOf("${prefix}_READ"))
		}
	}

	/**
	 * Example: mode 0755 yields OTHERS read+execute, GROUP read+execute, OWNER read+write+execute;
	 * addPermissions reads only the low three bits, so higher bits are ignored.
	 */
	private fun permissionsFromMode(mode: Int) = buildSet {
		addPermissions("OTHERS", mode)
		addPermissions("GROUP", mode ushr 3)
		addPermissions("OWNER", mode ushr 6)
	}

	private fun unpackZip(archive: Path, destinationDirectory: Path) {
		fileSystem.openReadOnly(archive).use { file ->
			file.toSeekableByteChannel().use { channel ->
				ZipFile(channel).use { zip ->
					for (entry in zip.entries) {
						// Checking and clearing the interrupt flag between entries lets
						// cancellation stop a long extraction at entry boundaries.
						if (Thread.interrupted()) {
							throw InterruptedException()
						}
						val name = entry.name
						val newFile = ensureRelativePathInside(destinationDirectory, name)

						if (entry.isDirectory) {
							fileSystem.ensureDirectories(newFile)
						} else {
							fileSystem.ensureDirectories(newFile.parent!!)
							if ((entry.isUnixSymlink) && fileSystem.isSystem() && OS.isUnix()) {
								// A symlink entry's stored data is its target path text.
								val content = zip.getInputStream(entry).use { it.readBytes() }
								val target = content.toString(Charsets.UTF_8)
								ensureSymlinkTargetInside(destinationDirectory, newFile, target)
								Files.createSymbolicLink(newFile.toNioPath(), java.nio.file.Path.of(target))
							} else {
                                if (entry.isUnixSymlink) {
                                    Logger.warn("Creating the symlink '$newFile' as a simple file because the OS (${OS.type}) is not UNIX (then admin rights are needed) or/and the target FS ($fileSystem) is not SYSTEM")
                                }
                                // mustCreate makes a duplicate entry name fail rather than
                                // overwrite the earlier file.
                                fileSystem.sink(newFile, mustCreate = true).buffer().use { sink ->
                                    sink.outputStream().use {
                                        zip.getInputStream(entry).use { input ->
                                            input.copyTo(it)
                                        }
                                    }
                                }
                            }
						}
						if (fileSystem.isSystem()) {
							// NOFOLLOW_LINKS applies the times to a symlink itself, not its
							// target.
							val attributes =
								Files.getFileAttributeView(
									newFile.toNioPath(),
									BasicFileAttributeView::class.java,
									LinkOption.NOFOLLOW_LINKS,
								)
							attributes.setTimes(entry.lastModifiedTime, entry.lastAccessTime, entry.creationTime)
							// Symlinks are skipped because setPosixFilePermissions follows links
							// by default.
							if (OS.isUnix() && entry.platform == ZipArchiveEntry.PLATFORM_UNIX && !entry.isUnixSymlink) {
								val permissions = permissionsFromMode(entry.unixMode)
								Files.setPosixFilePermissions(newFile.toNioPath(), permissions)
							}
						} else {
							Logger.warn("Skipping setting metadata for '$newFile' because the FS ($fileSystem) is not SYSTEM")
						}
					}
				}
			}
		}
	}


	override suspend fun extract(archive: Path, destinationDirectory: Path) {
        // runInterruptible interrupts the worker thread on cancellation and turns the resulting
        // InterruptedException into a CancellationException.
        runInterruptible {
			unpackZip(archive, destinationDirectory)
		}
    }

}
