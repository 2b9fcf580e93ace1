/*
 * Provides file and path helpers: name checks, tree copy and move with fallbacks, size totals and
 * formatting, root-confined path resolution, key-value file parsing, cached executable icon
 * signatures, URL prefix classification and string normalization. Nearly every message, pattern,
 * unit and prefix is an entry of the string table decoded at file initialization, so the
 * properties below index into it by position. moveFile falls back to copyTree, which itself falls
 * back to Kotlin's copyRecursively when any step throws. The only mutable shared state is
 * hashCache, a concurrent map filled by getExecutableSignature.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.nT
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.tinylog.b.VX

// Encoded string constants; must be initialized before every other property of this file.
private val stringTable: Array<String> = decodeStringTable()

val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern(stringTable[15])
  .withZone(ZoneId.systemDefault())

/**
 * The pattern gets an extra suffix only on Windows; the trailing $ anchors the end of the name.
 */
private val nameRegex = Regex("${stringTable[27]}${if (OperatingSystem.isWindows) stringTable[8] else ""}\$")

private val separatorPattern = Regex(stringTable[78])

private val sectionPattern = Regex(stringTable[90])

/**
 * Holds only successful signatures; failed lookups are not stored, so they are retried on the next
 * call.
 */
private val hashCache = ConcurrentHashMap<File, String>()

/**
 * Created on first access; Kotlin's default lazy is synchronized, so concurrent first reads share
 * one instance.
 */
val lazyInstance: SharedStore by lazy {
  SharedStore()
}

val firstDigest: MessageDigest by LazyDigest(stringTable[49])
val secondDigest: MessageDigest by LazyDigest(stringTable[95])

/**
 * The length limit is checked before the regex, so a 141-character name is rejected without
 * matching.
 */
fun isValidFileName(filename : String): Boolean {
  if (filename.isEmpty()) return false
  if (filename.length > 140) return false
  return filename.matches(nameRegex)
}

fun File.resolveChild(path: String) = File(this, path)

fun File.isNonEmptyDirectory(): Boolean {
  if (!isDirectory) return false
  // Reads at most the first entry instead of listing the whole directory; use closes the stream.
  return Files.newDirectoryStream(toPath()).use { it.iterator().hasNext() }
}


/**
 * Returns an item only when exactly one matches; for ids [a, b, a] and vsId a, the second a
 * returns null at once.
 */
fun findSingleById(localDetectedFeed: List<DetectedFeedItem>, vsId: String): DetectedFeedItem? {
  var match: DetectedFeedItem? = null
  var hasMatch = false
  for (instance in localDetectedFeed) {
    if (instance.itemName == vsId) {
      if (hasMatch) return null
      hasMatch = true
      match = instance
    }
  }
  return if (hasMatch) match else null
}


fun copyLastModified(fromFile: File, toFile: File) {
  val timestamp = fromFile.lastModified()
  // Negative timestamps are not passed on, since setLastModified rejects them.
  if (timestamp >= 0) {
    toFile.setLastModified(timestamp)
  }
}

fun copyTree(sourcePath: File, targetPath: File, copyAttributes: Boolean = false) {
  try {
    if (sourcePath.isDirectory && !targetPath.exists()) {
      targetPath.mkdirs()
    }

    // The walk includes the root itself, whose relative path is empty, so the first destination is
    // targetPath.
    val files = sourcePath.walkTopDown()
    for (entry in files) {
      val dest = targetPath.resolveChild(entry.toRelativeString(sourcePath))
      if (!entry.isDirectory) {
        // Keeps attributes and copies symlinks as links; without REPLACE_EXISTING an existing
        // destination throws and triggers the fallback.
        Files.copy(entry.toPath(), dest.toPath(), StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS)
      } else {
        dest.mkdirs()
      }
    }

    // Only the root's timestamp needs copying here; entries already got theirs through
    // COPY_ATTRIBUTES.
    if (copyAttributes) {
      copyLastModified(sourcePath, targetPath)
    }
  } catch (e: Throwable) {
    VX.d(e, "${stringTable[62]}$sourcePath${stringTable[66]}$targetPath${stringTable[34]}${e.message}${stringTable[99]}")
    // Retries the whole tree after a partial copy; copyRecursively's defaults do not overwrite and
    // throw on error.
    sourcePath.copyRecursively(targetPath)
  }
}

fun directorySize(directory: File): Long {
  var totalSize : Long = 0
  // Only files reached by visitFile are summed, so directory entries add nothing; links are not
  // followed.
  Files.walkFileTree(directory.toPath(), object : SimpleFileVisitor<Path>() {
    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
      totalSize += attrs.size()
      return FileVisitResult.CONTINUE
    }
  })
  return totalSize
}

fun formatBytes(bytes: Long, precision: Int = 0): String {
  return formatSize(bytes.toDouble(), precision)
}

/**
 * Divides by 1024 until the value is under 1024; for 1536 with precision 1 the first pass gives
 * 1.5, which is formatted with the second unit.
 */
fun formatSize(volume: Double, precision: Int = 0, withSpace: Boolean = true): String {
  var value = volume
  val units = if (withSpace) {
    listOf(stringTable[9], stringTable[54], stringTable[106], stringTable[82])
  } else {
    listOf("", "", "", "")
  }
  for (unit in units) {
    if (value < 1024) {
      return "${stringTable[92]}${precision}f".format(value) + unit
    }
    value /= 1024
  }
  // Reached only at 1024 to the fourth power or more, after four divisions.
  return "${stringTable[29]}${precision}f".format(value) + (if (withSpace) stringTable[96] else "")
}


fun moveFile(sourcePath: File, targetPath: File, copyAsLastAttempt: Boolean = true) {
  // A plain rename is tried first; it fails across file systems and, on some platforms, when the
  // target exists.
  if (sourcePath.renameTo(targetPath)) return

  if (OperatingSystem.isWindows) {
    // A flag of 1 is MOVEFILE_REPLACE_EXISTING, letting Windows overwrite the target.
    if (Kernel32.INSTANCE.MoveFileEx(sourcePath.canonicalPath,
                                     targetPath.canonicalPath,
                                     WinDef.DWORD(1L))) {
      return
    }
    VX.d("${stringTable[41]}$sourcePath${stringTable[53]}$targetPath${stringTable[107]}${nT.a()}")
  }

  if (copyAsLastAttempt) {
    try {
      // The source is deleted only after copyTree returns, so a failed copy leaves the source in
      // place.
      copyTree(sourcePath, targetPath, true)
      sourcePath.deleteRecursively()
    } catch (e: Throwable) {
      throw Exception("${stringTable[105]}$sourcePath${stringTable[66]}$targetPath${stringTable[34]}${e.message}", e)
    }
  } else {
    throw Exception("${stringTable[30]}$sourcePath${stringTable[66]}$targetPath")
  }
}

fun resolveWithinRoot(rootDirectory: File, relativePath: String): File {
  // Absolute paths are rejected first, then canonical paths are compared, so ../ segments and
  // symlinks are resolved before the containment check.
  check(!relativePath.contains(stringTable[33]) && !relativePath.contains("")) { "${stringTable[10]}$relativePath" }
  if (File(relativePath).isAbsolute) {
    error("${stringTable[20]}$relativePath")
  }

  val targetFile = File(rootDirectory, relativePath)
  val targetPath = targetFile.canonicalPath
  val rootPath = rootDirectory.canonicalPath
  // Case is ignored on Windows because its paths compare case-insensitively.
  if (!targetPath.startsWith(rootPath, ignoreCase = OperatingSystem.isWindows)) {
    error("${stringTable[45]}$targetPath${stringTable[52]}${rootDirectory.path}'")
  }

  // Returns the canonical form rather than the joined path.
  return File(targetPath)
}

fun findSingleFile(directory: File): File {
  // listFiles returns null when the path is not a readable directory.
  val files = directory.listFiles(ExeFileFilter)
    ?: error("${stringTable[55]}$directory${stringTable[77]}")
  if (files.isEmpty()) {
    error("${stringTable[104]}$directory'")
  }
  // Every name found is listed in the error so the caller can see which files clash.
  if (files.size > 1) {
    error("${stringTable[17]}$directory${stringTable[102]}${files.joinToString { it.name }}")
  }

  return files.single()
}

fun deleteRecursively(path: File) {
  path.deleteRecursively()
}

fun parseJson(buf : ByteArray, contextMoniker : String): JsonObject {
  val jsonObject = buf.inputStream().use { inputStream ->
    JsonCodec.instance.parseStream(inputStream)
  }
  return jsonObject
}

fun toJsonString(json : JsonObject): String {
  return JsonCodec.instance.toJsonText(json)
}

fun readKeyValueFile(file: File) : Map<String, String> {
  val map = mutableMapOf<String, String>()
  // A missing file yields an empty map; later duplicate keys overwrite earlier ones.
  if (file.exists()) {
    file.readLines().forEach { line ->
      if (line.startsWith("")) return@forEach
      if (line.isEmpty()) return@forEach

      // A matching line other than the expected one ends the readable part of the file
      if (sectionPattern.matchEntire(line) != null) {
        if (line == stringTable[23]) return@forEach
        // Non-local return from the inline forEach, ending the whole function with what has been
        // read so far.
        return map
      }

      val parts = line.split(*charArrayOf(), limit = 2)
      // Lines that do not split into two parts are logged and skipped.
      if (parts.size != 2) {
        VX.c("${stringTable[68]}$file${stringTable[88]}$line")
        return@forEach
      }

      map[parts[0]] = parts[1]
    }
  }
  return map
}

fun normalizeAppPath(path: String): String {
  // One table token is replaced by the canonical home path and two others are removed before the
  // result is canonicalized.
  val appPath = path.replace(stringTable[22], AppPaths.instance.homeDir.canonicalPath)
    .replace(stringTable[35], "")
    .replace(stringTable[59], "")

  val targetCandidate = File(appPath)
  return canonicalPathOf(targetCandidate)
}

fun canonicalPathOf(file: File): String {
  var canonicalPath = file.canonicalPath
  if (!OperatingSystem.isWindows) {
    // The home directory prefix is substituted only off Windows.
    canonicalPath = canonicalPath.replace(AppPaths.instance.homeDir.canonicalPath, "")
  }
  return canonicalPath
}

fun getExecutableSignature(exePath: File): String {
  // On a miss the icon is read; an exception or a null result returns an empty string without
  // caching.
  return hashCache[exePath] ?: run {
    val candidates = try {
      ExecutableInspector.getLargestIcon(exePath)
    } catch (e: Throwable) {
      VX.c(e, "${stringTable[42]}$exePath")
      return ""
    } ?: return ""

    val mime = if (ExecutableInspector.isPng(candidates))
      stringTable[74]
    else
      stringTable[50]

    // Combines a prefix, a MIME entry chosen by the PNG check, a separator and the Base64 image
    // bytes.
    val signature = "${stringTable[4]}$mime${stringTable[11]}${Base64.getEncoder().encodeToString(candidates)}"
    // If another thread stored first, putIfAbsent returns that stored value, so every caller sees
    // one signature per file.
    hashCache.putIfAbsent(exePath, signature)
      ?: signature
  }
}

/**
 * Prefixes are tested in order and the first match wins; null means no prefix matched.
 */
fun classifyUrl(remoteUrl : String) : String? {
  if (remoteUrl.startsWith(stringTable[14]))
    return stringTable[63]

  if (remoteUrl.startsWith(stringTable[26]))
    return stringTable[69]

  if (remoteUrl.startsWith(stringTable[98]))
    return stringTable[39]

  if (remoteUrl.startsWith(stringTable[3]))
    return stringTable[76]

  return null
}

fun sanitizeName(string: String): String {
  if (string.isEmpty()) return string

  // Matches of the pattern are replaced, the ends trimmed, and the result capped at 90 characters.
  return separatorPattern.replace(string, "")
    .trimStart(*charArrayOf())
    .trimEnd(*charArrayOf())
    .take(90)
}

fun ByteArray?.bytesToText(): String {
  // Java's formatter maps negative bytes to unsigned values, so -1 becomes FF; null gives an empty
  // string.
  return this?.joinToString("", transform = { "%02X".format(it) }) ?: ""
}

fun <T> List<T>.sameElements(other: List<T>) : Boolean {
  // The size check is needed because zip stops at the shorter list.
  if (size != other.size) return false
  for ((element, otherElement) in zip(other)) {
    if (element != otherElement)
      return false
  }
  return true
}

fun URI.parseQuery() : Map<String, String> {
  // A URI without a query yields an empty map.
  val query = this.query ?: return emptyMap()
  val params = query.split("").mapNotNull {
    val parts = it.split("").map { part -> URLDecoder.decode(part, Charsets.UTF_8) }
    return@mapNotNull if (parts.size == 2) parts else null
  }
  // associateBy keeps the last value for a repeated key.
  val map = params.associateBy({ it[0] }, { it[1] })
  return map
}


fun normalizeSlashes(path: String): String {
  return path.replace(Regex(stringTable[94])) { match->
    var result = match.value
    // Two-character matches become a double backslash and one-character matches the platform
    // separator; other lengths stay unchanged.
    when (result.length) {
      2 -> result = "\\\\"
      1 -> result = File.separatorChar.toString()
    }
    result
  }.replace(Regex(stringTable[19])) {match->
    "//" + match.value.substring(4).replace("\\", "/").trim().trim('/')
  }
}

private fun getEnvOrDefault(name: String, default: String): String {
  if (OperatingSystem.isWindows && name == stringTable[58]) {
    return System.getenv(stringTable[85])
  }
  // Lookup order is the environment, then a home-based default, then the caller's default.
  return System.getenv(name) ?: resolveDefaultPath(name) ?: default
}

/**
 * Three names map to paths under the home directory; any other name gives null.
 */
private fun resolveDefaultPath(name: String): String? {
  when (name) {
    stringTable[0] -> return AppPaths.instance.homeDir.resolveChild(stringTable[31]).absolutePath
    stringTable[89] -> return AppPaths.instance.homeDir.resolveChild(stringTable[84]).resolveChild(stringTable[46]).absolutePath
    stringTable[101] -> return AppPaths.instance.homeDir.resolveChild(stringTable[67]).absolutePath
    else -> return null
  }
}

fun digest(data: ByteArray): ByteArray = firstDigest.digest(data)

private fun xorIt(key: Int, chars: CharArray): String {
  for (index in chars.indices) {
    // Each character is XORed with the key combined with a value cycling over seven positions;
    // interning shares equal results.
    chars[index] = (chars[index].code xor (key xor when (index % 7) {
      0 -> 'A'.code
      1 -> 'a'.code
      2 -> 'I'.code
      3 -> 31
      4 -> 'v'.code
      5 -> '\\'.code
      else -> 21
    })).toChar()
  }
  return String(chars).intern()
}

private fun _xor(s : String) : CharArray {
  val c = s.toCharArray()
  if (c.size < 2) {
    // Only a one-character input gets this extra XOR with 0x15.
    c[0] = (0x15 xor c[0].code).toChar()
  }
  return c
}

// Each blob holds entries prefixed by their length; only the first entry of a blob has no prefix.
@Suppress("UNCHECKED_CAST")
private fun decodeStringTable(): Array<String> {
  // Sized for 109 entries filled across both blobs; count runs over both.
  val table = arrayOfNulls<String>(109)
  var count = 0
  for ((blob, firstLength, key) in listOf(Triple("", 14, 0x31), Triple("", 2, 0x7E))) {
    var index = 0
    var length = firstLength
    while (true) {
      table[count++] = xorIt(key, _xor(blob.substring(index, index + length)))
      index += length
      if (index >= blob.length) break
      // The character after an entry holds the next entry's length, and index then skips past it.
      length = blob[index].code
      index++
    }
  }
  return table as Array<String>
}
