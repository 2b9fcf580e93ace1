package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.common.platform.OS
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class VmOptionsManagerImpl(private val fileSystem: FileSystem, private val vmOptionsValidator: VmOptionsValidator) : VmOptionsManager {
  /**
   * One Mutex per path, created on first use and never removed by this class, so calls for the
   * same file run one at a time while calls for different files can proceed in parallel.
   */
  private val fileMutexes = ConcurrentHashMap<Path, Mutex>()

  override suspend fun createProvider(path: Path): VmOptionsProvider {
    return getFileMutex(path).withLock {
      createEditor(path).asVmOptionsProvider()
    }
  }

  /**
   * Under the path's lock the file is re-read, changed by block, then validated and written. The
   * returned provider reflects the in-memory editor even when saving failed and was only logged.
   */
  override suspend fun edit(path: Path, validationRules: ValidationRules?, block: (VmOptionsEditor) -> Unit): VmOptionsProvider =
    getFileMutex(path).withLock {
      createEditor(path).apply {
        block(this)
        validateAndSave(path, this, validationRules)
      }.asVmOptionsProvider()
    }

  private fun createFromLines(lines: List<String>): IntellijVmOptionsEditor =
    IntellijVmOptionsEditor(
      lines.filter { it.isNotBlank() && it.any { c -> c != '\u0000' } }.map {
        VmOption.createVmOption(it.trim { c -> c.isWhitespace() || c == '\u0000' })
      }
    )

  private fun createEditor(path: Path): IntellijVmOptionsEditor {
    return try {
      val text = fileSystem.source(path).buffer().use {
        it.readUtf8()
      }
      createFromLines(text.lines())
    }
    catch (e: Exception) {
      // if the file can't be read, provide an empty editor
      IntellijVmOptionsEditor(emptyList())
    }
  }

  private fun validateAndSave(path: Path, editor: VmOptionsEditor, validationRules: ValidationRules?) {
    // Prefix removal runs first, so the validator works on a list without the incompatible
    // options.
    validationRules?.incompatibleVmOptionPrefixes?.forEach(editor::removeOptionsByPrefix)

    try {
      ensureCorrectSettings(path, editor, validationRules)
      save(editor, path)
    }
    catch (e: Exception) {
      Logger.warn(e, "Can't validate and save vm options")
    }
  }

  private fun ensureCorrectSettings(vmOptionFile: Path, vmOptionsEditor: VmOptionsEditor, validationRules: ValidationRules?) {
    // A missing rule set or defaultXmx gives an empty editor, since listOfNotNull drops the null.
    vmOptionsValidator.ensureXmxOption(IntellijVmOptionsEditor(listOfNotNull(validationRules?.defaultXmx)), vmOptionFile, vmOptionsEditor)
    vmOptionsValidator.removeTempSystemOptions(vmOptionsEditor)
    vmOptionsValidator.ensureIdeNotificationProperties(vmOptionsEditor)
  }

  private fun getFileMutex(path: Path): Mutex =
    fileMutexes.computeIfAbsent(path) { Mutex() }

  private fun save(editor: VmOptionsEditor, path: Path) {
    // write to a uniquely named temporary file first, then move it over the target
    val tempFilePath = path.parent?.resolve(UUID.randomUUID().toString())
                       ?: StandardPaths.toolboxCacheLocation.resolve(UUID.randomUUID().toString()).resolve(path.name)
    tempFilePath.parent?.let(fileSystem::createDirectories)

    fileSystem.sink(tempFilePath).buffer().use {
      it.writeUtf8(editor.toString())
    }

    if (OS.isWindows) {
      // on Windows the existing file is removed before moving the new one in place
      fileSystem.delete(path)
    }

    // Creates the target's directory, which may be missing when the original file could not be
    // read.
    path.parent?.let(fileSystem::createDirectories)
    safeAtomicMove(fileSystem, tempFilePath, path)

    // remove the temporary directory when the temporary file was stored in a different folder
    if (tempFilePath.parent != path.parent) {
      tempFilePath.parent?.let(fileSystem::delete)
    }
  }


}
