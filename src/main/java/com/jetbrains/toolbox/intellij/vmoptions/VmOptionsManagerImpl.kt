/*
 * Reads, edits, validates and writes VM options files, holding a per-path coroutine mutex for each
 * whole read or read-edit-save sequence. Parsed lines become VmOption entries in an
 * IntellijVmOptionsEditor. An edit runs the caller's block, strips incompatible prefixes, applies
 * the validator's checks, then writes a temporary file that is moved over the target.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.intellij.populateMigrateConfig
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager.ValidationRules
import java.util.concurrent.ConcurrentHashMap
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class VmOptionsManagerImpl(private val fileSystem: FileSystem, private val vmOptionsValidator: VmOptionsValidator) : VmOptionsManager {
  /**
   * Entries are created on first use and never removed here, so each path keeps its mutex for the
   * life of this instance.
   */
  private val fileMutexes = ConcurrentHashMap<Path, Mutex>()

  override suspend fun createProvider(path: Path): VmOptionsProvider {
    val fileMutex = getFileMutex(path)
    // Holding the path's mutex makes this read wait for any edit of the same path in progress on
    // this instance.
    return fileMutex.withLock {
      createEditor(path).asVmOptionsProvider()
    }
  }

  override suspend fun edit(path: Path, validationRules: ValidationRules?, block: VmOptionsEditor.() -> Unit): VmOptionsProvider {
    val fileMutex = getFileMutex(path)
    return fileMutex.withLock {
      val editor = try {
        // A missing file starts from an empty editor, so the block and validation build the file
        // from scratch.
        if (fileSystem.exists(path)) createFromLines(readVmOptionsLines(path)) else IntellijVmOptionsEditor(emptyList())
      } catch (t: Exception) {
        // An existing file that can't be read is left as it is rather than replaced.
        Logger.warn(t, "Can't read vm options from '$path'; the file is left unchanged")
        // Returning from withLock skips the block, validation and save, so the caller's edits are
        // dropped.
        return@withLock IntellijVmOptionsEditor(emptyList()).asVmOptionsProvider()
      }
      block(editor)
      validateAndSave(path, editor, validationRules)
      editor.asVmOptionsProvider()
    }
  }

  private fun createFromLines(lines: List<String>): IntellijVmOptionsEditor {
    // Blank lines and lines made only of NULs are dropped; the rest are trimmed of surrounding
    // whitespace and NULs before parsing.
    return IntellijVmOptionsEditor(
      lines
        .filter { it.isNotBlank() && it.any { c -> c != '\u0000' } }
        .map { VmOption.createVmOption(it.trim { c -> c.isWhitespace() || c == '\u0000' }) }
    )
  }

  private fun createEditor(path: Path): IntellijVmOptionsEditor {
    return try {
      val lines = readVmOptionsLines(path)
      createFromLines(lines)
    } catch (t: Exception) {
      // A missing or unreadable file yields an empty editor.
      IntellijVmOptionsEditor(emptyList())
    }
  }

  private fun readVmOptionsLines(path: Path): List<String> {
    val maxVmOptionLines = 10_000
    // Comments are deduplicated by trimmed text, so a later "  # a" after "# a" is skipped, while
    // repeated option lines are all kept.
    val seenComments = mutableSetOf<String>()
    val lines = mutableListOf<String>()
    fileSystem.source(path).buffer().use { source ->
      while (lines.size < maxVmOptionLines) {
        val read = source.readUtf8Line() ?: break
        val comment = read.trim { c -> c.isWhitespace() || c == '\u0000' }
        if (comment.startsWith("#") && !seenComments.add(comment)) {
          continue
        }
        lines.add(read)
      }
    }
    if (lines.size >= maxVmOptionLines) {
      // even comments are capped, only repeated ones are skipped.
      Logger.warn("VM options file '$path' reached the $maxVmOptionLines distinct-line limit; the rest is ignored. The file is likely corrupted.")
    }
    return lines
  }

  private fun validateAndSave(path: Path, editor: VmOptionsEditor, validationRules: ValidationRules?) {
    // This runs outside the try, so a failure here propagates out of edit instead of being logged.
    validationRules?.incompatibleVmOptionPrefixes?.forEach { removeOptionPrefix ->
      editor.removeOptionsByPrefix(removeOptionPrefix)
    }
    // Failures are logged and swallowed; edit still returns a provider built from the in-memory
    // editor.
    try {
      ensureCorrectSettings(path, editor, validationRules)
      save(editor, path)
    } catch (t: Exception) {
      Logger.warn(t, "Can't validate and save vm options")
    }
  }

  private fun ensureCorrectSettings(path: Path, editor: VmOptionsEditor, validationRules: ValidationRules?) {
    val defaultEditor = IntellijVmOptionsEditor(validationRules?.defaultXmx?.let { listOf(it) } ?: emptyList())
    vmOptionsValidator.ensureXmxOption(defaultEditor, path, editor)
    vmOptionsValidator.removeTempSystemOptions(editor)
    vmOptionsValidator.ensureIdeNotificationProperties(editor)
  }

  private fun getFileMutex(path: Path): Mutex {
    return fileMutexes.computeIfAbsent(path) { Mutex() }
  }

  @OptIn(ExperimentalUuidApi::class)
  private fun save(editor: VmOptionsEditor, path: Path) {
    // A path with a parent gets a random UUID name beside it; one without a parent is staged under
    // a fresh UUID folder in the Toolbox cache, keeping its name.
    val tempFilePath = path.parent?.resolve(Uuid.random().toString()) ?: StandardPaths.toolboxCacheLocation.resolve(Uuid.random().toString()).resolve(path.name)
    path.parent?.let {
      fileSystem.populateMigrateConfig(it)
    }
    tempFilePath.parent?.let {
      fileSystem.createDirectories(it)
    }
    val content = editor.toString()
    fileSystem.sink(tempFilePath).buffer().use { bufferedSink ->
      bufferedSink.writeUtf8(content)
    }
    if (OS.isWindows) {
      fileSystem.delete(path)
    }
    path.parent?.let {
      fileSystem.createDirectories(it)
    }
    fileSystem.safeAtomicMove(tempFilePath, path)
    // Parents differ only in the cache-staged case, so only that UUID folder is deleted after the
    // move.
    if (tempFilePath.parent != path.parent) {
      tempFilePath.parent?.let {
        fileSystem.delete(it)
      }
    }
  }

}
