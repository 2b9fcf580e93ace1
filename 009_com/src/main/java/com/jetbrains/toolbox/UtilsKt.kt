/*
 * Helpers for files and feed data: making names usable as file names, classifying git remote URLs
 * by scheme, reading desktop files, finding a single macOS app bundle and summarizing a directory
 * tree. getDirectoryInfo walks the tree once, summing file sizes and keeping the newest
 * modification and access times seen.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.datetime.EPOCH
import com.jetbrains.toolbox.common.datetime.asInstant
import com.jetbrains.toolbox.common.parseDesktopFile
import com.jetbrains.toolbox.datamodel.DirectoryInfo
import com.jetbrains.toolbox.feed.ApplicationType
import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path.Companion.toOkioPath

/**
 * Matches one or more consecutive characters from <>:"|?*, control characters 0x00–0x1F, / and \,
 * so each run becomes a single underscore.
 */
private val restrictedChars = "([<>:\"|?*\\x00-\\x1f/\\\\]+)".toRegex()

fun replaceRestrictedCharsAndTruncate(string: String): String {
  if (string.isEmpty()) {
    return ""
  }
  // Example: "a//b?" becomes "a_b_" and then "a_b"; the trimming happens before cutting to 90
  // characters, so a truncated result can still end in "_", and all-restricted input yields "".
  return string
    .replace(restrictedChars, "_") // replace restricted chars with "_"
    .trimStart('_')
    .trimEnd('_')
    .take(90)
}

/**
 * Only prefixes are checked, case-sensitively; scp-style "git@" addresses count as ssh, and
 * anything else gives null.
 */
fun getProtocol(remoteUrl: String): String? = when {
    remoteUrl.startsWith("git@") -> "ssh"
    remoteUrl.startsWith("ssh://") -> "ssh"
    remoteUrl.startsWith("https://") -> "https"
    remoteUrl.startsWith("http://") -> "http"
    else -> null
  }

/**
 * Parse the desktop file into a key-value map.
 */
fun parseDesktopFile(file: File): Map<String, String> {
  return FileSystem.SYSTEM.parseDesktopFile(file.toOkioPath())
}

/**
 * Get the *.app bundle from the specified folder. Throws an exception if there is no app or there are more than one.
 */
fun getMacAppUnderDirectory(directory: File): File {
  // listFiles returns null for a missing or unreadable directory, which becomes an error; exactly
  // one matching bundle is accepted.
  val apps = directory.listFiles { dir, name ->
    name.endsWith(".app") && File(dir, name).isDirectory
  } ?: error("Directory '$directory' is not found")

  if (apps.isEmpty()) {
    error("No *.app folders under '$directory'")
  }
  if (apps.size > 1) {
    error("Too may *.app folders under '$directory': ${apps.joinToString { it.name }}")
  }
  return apps.single()
}

private fun max(i1: Instant, i2: Instant) = if (i1 > i2) i1 else i2

/** Recursively scan the specified directory. */
fun getDirectoryInfo(directory: File): DirectoryInfo {
  // Track data recursively.
  var size = 0L
  // EPOCH is the floor for the max folds, so if the start path can't be read, the result keeps
  // zero size and epoch times.
  var lastModified: Instant = Instant.EPOCH
  var lastAccessed: Instant = Instant.EPOCH

  Files.walkFileTree(
    directory.toPath(),
    object : FileVisitor<Path> {
      // Directories, the root included, add their timestamps but not their size.
      override fun preVisitDirectory(dir: Path?, attrs: BasicFileAttributes): FileVisitResult {
        lastModified = max(lastModified, attrs.lastModifiedTime().asInstant)
        lastAccessed = max(lastAccessed, attrs.lastAccessTime().asInstant)

        return FileVisitResult.CONTINUE
      }

      override fun postVisitDirectory(dir: Path?, exc: IOException?): FileVisitResult {
        return FileVisitResult.CONTINUE
      }

      override fun visitFile(file: Path?, attrs: BasicFileAttributes): FileVisitResult {
        size += attrs.size()
        lastModified = max(lastModified, attrs.lastModifiedTime().asInstant)
        lastAccessed = max(lastAccessed, attrs.lastAccessTime().asInstant)

        return FileVisitResult.CONTINUE
      }

      // Unreadable entries are skipped instead of aborting the walk, so totals can undercount.
      override fun visitFileFailed(file: Path?, exc: IOException?): FileVisitResult {
        return FileVisitResult.CONTINUE
      }
    }
  )

  return DirectoryInfo(size, lastModified, lastAccessed)
}

/**
 * Returns null both when no item and when several items have this type.
 */
fun findVsFeedItem(localDetectedFeed: List<LocalFeedItem>, vsId: ApplicationType): LocalFeedItem? = localDetectedFeed.singleOrNull { it.applicationType == vsId }
