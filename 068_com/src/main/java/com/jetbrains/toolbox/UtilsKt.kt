/*
 * Collects file-system and string helpers: copying, moving and measuring directory trees, checking
 * and cleaning names, resolving paths, turning executable icons into data URIs, and parsing URIs,
 * query strings and desktop files. Most message and pattern text comes from the shared `strings`
 * table, which is built once when the file is first used, so its indices must stay stable. The
 * copy, move and timestamp helpers call each other: `moveFile` falls back to `copyRecursively`,
 * which calls `syncTimestamp` on request. Icon URIs are cached in a concurrent map shared by all
 * callers.
 */
@file:JvmName("UtilsKt")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.datamodel.DirectoryInfo
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.WinDef
import java.io.File
import java.io.FilenameFilter
import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.tinylog.kotlin.Logger

/**
 * Upper bound for the length checked by `isAllowedFilename`; names of 1 to 140 characters can
 * pass.
 */
const val SHELL_LINK_NAME_MAX_LENGTH = 140
/**
 * Cut-off applied by `replaceRestrictedCharsAndTruncate` after restricted characters and edge
 * underscores are removed.
 */
const val CUSTOM_NAME_MAX_LENGTH = 90

// string table, unpacked from two packed segments, each with its own key
private val strings: Array<String> = ArrayList<String>(89).also {
  unpackStrings("", 10, 64, it)
  unpackStrings("", 11, 68, it)
}.toTypedArray()

/**
 * On Windows an extra pattern piece is joined in, so the accepted character set differs by
 * platform.
 */
private val allowedFilenameCharsRegexp = (strings[79] + (if (OS.isWindows()) strings[88] else "") + "").toRegex()
private val restrictedChars = strings[56].toRegex()
private val desktopFileSectionRegex = strings[31].toRegex()
/**
 * Concurrent so icon lookups from several threads share one map; nothing in this file removes
 * entries.
 */
private val iconsCache = ConcurrentHashMap<File, String>()

/**
 * Splits [packed] into length-prefixed chunks (the first chunk's length is [firstLength]) and decodes each with [key].
 */
private fun unpackStrings(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
  // Only the first chunk's length comes from the caller; each later length is the code of the
  // single character just before that chunk. Example: with firstLength 10 the first chunk is
  // characters 0 to 9, the code of character 10 gives the next length L, and that chunk is
  // characters 11 to 10+L.
  var length = firstLength
  var index = 0
  while (true) {
    // Each chunk uses the same seven masks and the segment's key.
    into += decode(key, decodeChars(packed.substring(index, index + length), 0x56), intArrayOf(19, 47, 50, 67, 88, 94, 86))
    index += length
    // Ends once the index reaches or passes the end, so a segment must end exactly after its last
    // chunk.
    if (index >= packed.length) return
    length = packed[index].code
    index++
  }
}

private fun decodeChars(value: String, singleCharMask: Int): CharArray {
  val chars = value.toCharArray()
  // values shorter than two characters get an extra mask
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor singleCharMask).toChar()
  }
  return chars
}

private fun decode(key: Int, chars: CharArray, masks: IntArray): String {
  for (index in chars.indices) {
    // Each character is XORed with the key XORed by a mask chosen by position modulo 7, so index 8
    // uses masks[1].
    chars[index] = (chars[index].code xor (key xor masks[index % 7])).toChar()
  }
  // Interned so equal decoded values share one instance.
  return String(chars).intern()
}

fun File.isEmptyDirectory(): Boolean {
  if (!isDirectory) return false
  // The stream is closed by `use`; an empty stream means the directory has no entries.
  return Files.newDirectoryStream(toPath()).use { stream -> !stream.iterator().hasNext() }
}

/**
 * Returns null both when nothing matches and when more than one item matches.
 */
fun findVsFeedItem(localDetectedFeed: List<LocalFeedItem>, vsId: String): LocalFeedItem? =
  localDetectedFeed
    .filter { it.applicationType == vsId }
    .singleOrNull()

/**
 * Copies the last modified time of [fromFile] to [toFile]
 */
fun syncTimestamp(fromFile: File, toFile: File) {
  val lastModified = fromFile.lastModified()
  // File.setLastModified(value) throws IllegalArgumentException if the value is negative.
  if (lastModified < 0) return
  toFile.setLastModified(lastModified)
}

fun copyRecursively(sourcePath: File, targetPath: File, syncTimestamp: Boolean = false) {
  try {
    if (sourcePath.isDirectory && !targetPath.exists()) {
      targetPath.mkdirs()
    }

    // Walks parents before children, so each directory exists before its files are copied into it.
    sourcePath.walkTopDown().forEach { file ->
      val targetFile = targetPath / file.toRelativeString(sourcePath)
      if (file.isDirectory) {
        targetFile.mkdirs()
      }
      else {
        // Without REPLACE_EXISTING an existing target file throws, and the failure falls through
        // to the catch below; NOFOLLOW_LINKS copies links as links.
        Files.copy(file.toPath(), targetFile.toPath(), *arrayOf(StandardCopyOption.COPY_ATTRIBUTES), LinkOption.NOFOLLOW_LINKS)
      }
    }

    // Only the root's time is synced; files keep their own times through COPY_ATTRIBUTES.
    if (syncTimestamp) syncTimestamp(sourcePath, targetPath)
  }
  catch (e: Throwable) {
    // After logging, the whole copy is retried with the standard library's File.copyRecursively
    // over the same target.
    Logger.error(e, strings[1] + sourcePath + strings[71] + targetPath + strings[83] + e.message + strings[3]); sourcePath.copyRecursively(targetPath)
  }
}

/**
 * On equal instants the argument is returned, which is the same value.
 */
private fun Instant.max(i: Instant): Instant = if (isAfter(i)) this else i

fun getDirectoryInfo(directory: File): DirectoryInfo {
  var totalSize = 0L
  var totalLastModified = Instant.EPOCH
  var totalLastAccessed = Instant.EPOCH
  // The root itself is visited first, so its times count too; if it cannot be read,
  // visitFileFailed continues and the result stays at size 0 and EPOCH times, which `isValid`
  // treats as invalid.
  Files.walkFileTree(directory.toPath(), object : FileVisitor<Path> {
    override fun preVisitDirectory(dir: Path?, attrs: BasicFileAttributes): FileVisitResult {
      totalLastModified = totalLastModified.max(attrs.lastModifiedTime().toInstant())
      totalLastAccessed = totalLastAccessed.max(attrs.lastAccessTime().toInstant())
      return FileVisitResult.CONTINUE
    }

    override fun visitFile(file: Path?, attrs: BasicFileAttributes): FileVisitResult {
      // Only regular-file sizes are summed; directory entries add their times but no size.
      totalSize += attrs.size()
      totalLastModified = totalLastModified.max(attrs.lastModifiedTime().toInstant())
      totalLastAccessed = totalLastAccessed.max(attrs.lastAccessTime().toInstant())
      return FileVisitResult.CONTINUE
    }

    override fun visitFileFailed(file: Path?, exc: IOException?): FileVisitResult {
      return FileVisitResult.CONTINUE
    }

    override fun postVisitDirectory(dir: Path?, exc: IOException?): FileVisitResult {
      return FileVisitResult.CONTINUE
    }

  })
  return DirectoryInfo(totalSize, totalLastModified, totalLastAccessed)
}

/**
 * Checks if the app name is valid.
 *
 * @param filename The name of the app to be checked.
 * @return true if the app name is valid, false otherwise.
 */
fun isAllowedFilename(filename: String): Boolean {
  if (filename.isEmpty() || filename.length > SHELL_LINK_NAME_MAX_LENGTH) return false
  return filename.matches(allowedFilenameCharsRegexp)
}

fun moveFile(sourcePath: File, targetPath: File, copyAsLastAttempt: Boolean = true) {
  if (sourcePath.renameTo(targetPath)) {
    return
  }

  if (OS.isWindows()) {
    // Flag value 1 is the Win32 MOVEFILE_REPLACE_EXISTING flag; canonical paths are passed to the
    // native call.
    if (Kernel32.INSTANCE.MoveFileEx(sourcePath.canonicalPath, targetPath.canonicalPath, WinDef.DWORD(1))) {
      return
    } else {
      val error = Kernel32Util.getLastErrorMessage()
      Logger.error(strings[9] + sourcePath + strings[72] + targetPath + strings[69] + error)
    }
  }

  // Callers that pass false get an exception instead of the slower copy-and-delete path.
  if (!copyAsLastAttempt) throw Exception(strings[60] + sourcePath + strings[72] + targetPath)

  try {
    copyRecursively(sourcePath, targetPath, true) // sets lastModifiedTime to the same as source
    // If deletion fails after a successful copy, the exception below is thrown while the target
    // already holds the full copy.
    sourcePath.deleteRecursively()
  } catch (t: Throwable) {
    throw Exception(strings[57] + sourcePath + strings[72] + targetPath + strings[69] + t.message, t)
  }
}

fun copyFile(fromFile: File, toFile: File, syncTimestamp: Boolean = false) {
  // The standard library copyTo throws if the target already exists.
  fromFile.copyTo(toFile)
  if (syncTimestamp) {
    syncTimestamp(fromFile, toFile)
  }
  if (!OS.isWindows() && fromFile.canExecute()) {
    // Grants execute to the owner only; Windows is skipped.
    toFile.setExecutable(true, true)
  }
}

fun getPathUnderRootDirectory(rootDirectory: File, relativePath: String): File {
  check(!relativePath.contains(strings[32]) && !relativePath.contains("")) { strings[48] + relativePath }
  check(!File(relativePath).isAbsolute) { strings[16] + relativePath }
  // Canonical paths resolve ".." and links, so the prefix check compares real locations; the
  // comparison ignores case only on Windows.
  val potentialFile = File(rootDirectory, relativePath).canonicalPath
  val rootPath = rootDirectory.canonicalPath
  check(potentialFile.startsWith(rootPath, OS.isWindows())) {
    strings[64] + potentialFile + strings[75] + rootDirectory.path + ""
  }
  return File(potentialFile)
}
fun getMacAppUnderDirectory(directory: File): File {
  // A null listing means the directory could not be read, which is reported separately from an
  // empty result.
  val children = directory.listFiles(FilenameFilter { dir: File, name: String -> name.endsWith(strings[70]) && File(dir, name).isDirectory })
      ?: error(strings[87] + directory + strings[78])

  // Exactly one matching bundle is required; zero or several throw IllegalStateException, the
  // latter naming all candidates.
  when (children.size) {
    0 -> error(strings[14] + directory + "")
    1 -> return children.single()
    else -> {
      val appFolders = children.joinToString { it.name }
      error(strings[25] + directory + strings[46] + appFolders)
    }
  }
}

fun removeDirectoryRecursive(path: File) {
  path.deleteRecursively()
}

fun parseDesktopFile(file: File): MutableMap<String, String> {
  val result = mutableMapOf<String, String>()

  if (!file.exists()) return result

  val content = file.readLines()

  for (entry in content) {
    if (entry.startsWith("") || entry.isEmpty()) {
      continue
    }

    // only the entries of the first matching section are read
    if (desktopFileSectionRegex.matchEntire(entry) != null) {
      if (entry == strings[17]) continue
      break
    }

    // The limit of 2 keeps any further '=' in the value; lines without '=' are dropped and a
    // repeated key keeps its last value.
    val splitEntry = entry.split('=', limit = 2)
    if (splitEntry.size == 2) result.put(splitEntry[0], splitEntry[1])
  }

  return result
}

fun getPresentablePath(path: String): String =
  getPresentablePath(File(path.replace(strings[22], StandardPaths.getHome().canonicalPath).replace(strings[4], "").replace(strings[63], "")))

/**
 * Returns presentable path of the file. On systems other than Windows, [StandardPaths.getHome] is removed from it;
 * on Windows, the file's canonical path is returned.
 */
fun getPresentablePath(path: File): String {
  val pathPresentation = path.canonicalPath
  if (OS.isWindows()) {
    return pathPresentation
  }
  else {
    return pathPresentation.replace(StandardPaths.getHome().canonicalPath, "")
  }
}

/**
 * A cached URI is returned without calling into Win32.
 */
fun getIconUrlFromExe(exePath: File): String = iconsCache[exePath] ?: run {
  val iconBytes = try {
    // A null or failed extraction returns an empty string that is not cached, so the next call
    // tries again.
    Win32Integration.extractIcon(exePath) ?: return ""
  }
  catch (t: Throwable) {
    Logger.warn(t, strings[86] + exePath); return ""
  }
  val mimeType = if (Win32Integration.isPNG(iconBytes)) strings[74] else strings[77]
  val base64data = Base64.getEncoder().encodeToString(iconBytes)
  val uriData = strings[8] + mimeType + strings[41] + base64data
  // If another thread cached first, its value is returned, so all callers see one string per file.
  iconsCache.putIfAbsent(exePath, uriData) ?: uriData
}

fun getProtocol(remoteUrl: String): String? {
  // The first matching prefix wins, so order matters when one prefix starts another.
  return when {
    remoteUrl.startsWith(strings[67]) -> strings[68]
    remoteUrl.startsWith(strings[15]) -> strings[19]
    remoteUrl.startsWith(strings[39]) -> strings[13]
    remoteUrl.startsWith(strings[66]) -> strings[34]
    else -> null
  }
}

fun String.toURI(): URI? =
  try {
    URI(this)
  } catch (t: Throwable) {
    Logger.warn(strings[40] + this)
    null
  }

/**
 * Removes restricted characters, trims leading and trailing underscores and truncates the result
 * to [CUSTOM_NAME_MAX_LENGTH] characters.
 */
fun replaceRestrictedCharsAndTruncate(string: String): String {
  if (string.isEmpty()) {
    return ""
  }

  // Removal comes before trimming, so underscores exposed by removed characters are trimmed too.
  // Example: "_#_ab_" with '#' restricted gives "__ab_", then "ab".
  val stringWithoutInvalidChars = string.replace(restrictedChars, "")

  // remove leading and trailing underscores
  val stringWithoutUnderscore = stringWithoutInvalidChars.trimStart('_').trimEnd('_')

  // Truncation comes last, so a result cut at 90 can still end with an underscore.
  return stringWithoutUnderscore.take(CUSTOM_NAME_MAX_LENGTH)
}

/**
 * Catches and logs all exceptions.
 * Usually not a good idea, but might be useful in special cases.
 */
@Deprecated("Please use local logger instead!")
fun catchAndLogException(prefix: String = strings[85], action: () -> Unit) {
  try {
    // Catches Throwable, so Errors are logged and swallowed too.
    action()
  }
  catch (e: Throwable) {
    Logger.error(e, prefix + e.message)
  }
}

/**
 * EPOCH itself counts as invalid.
 */
fun Instant.isValid(): Boolean = isAfter(Instant.EPOCH)

fun <T> List<T>.deepEquals(other: List<T>): Boolean {
  // Size is checked first because zip stops at the shorter list.
  if (size != other.size) return false

  return zip(other).all { (a, b) ->  a == b }
}

fun URI.parseQuery(): Map<String, String> {
  return query?.split("")?.map { queryParam ->
    queryParam.split("").map { URLDecoder.decode(it, Charsets.UTF_8) }
  }
    ?.filter { it.size == 2 }
    ?.associate { it[0] to it[1] }
    ?: emptyMap()
}

/**
 * Keys absent from the query reach the constructor as null.
 */
fun URI.toOAuthResponse() = parseQuery().run {
  OAuth2Response(
    get(strings[58]),
    get(strings[42]),
    get(strings[37]),
    get(strings[43]),
    get(strings[27]),
    get(strings[47])
  )
}

// returns a function that reports the milliseconds elapsed since this call
fun getDurationTracer() =
    // start timing
  Instant.now().let {
    // The captured start instant `it` is fixed when getDurationTracer is called; each invoke
    // measures from it again.
    return@let object : () -> String {
      private val unitSuffix = decode(115, decodeChars("", 0x3d), intArrayOf(36, 75, 32, 12, 74, 71, 61))

      // stop timing calculate duration and return it string
      override fun invoke() = Duration.between(it, Instant.now()).toMillis().coerceAtLeast(1).toString() +
          unitSuffix
    }
  }
