/*
 * Manages each installed item's user VM options file and state directory through install, update,
 * refresh, uninstall and step execution. On install or update, migrateVmOptions keeps an existing
 * user file, or else copies one from the previous item, then from another installation of the same
 * product, then from the path declared in product info, and otherwise resets; applyVmOptions runs
 * afterwards with the shared Bridge. Before a step or command runs, prepareStep and prepareCommand
 * point its environment at a vmoptions file in the temp directory, rewrite entries in that file
 * and save it. afterStep echoes a bootstrap log from the logs directory. A companion table of 74
 * strings, filled once when the class loads, supplies log text and file names.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.cache.Bridge
import com.jetbrains.toolbox.model.ResourceSpec
import com.jetbrains.toolbox.model.RuleSet

import java.io.File

import org.tinylog.kotlin.Logger

/**
 * itemStore supplies the candidate installations for migration, and stateTracker is the Bridge
 * passed to each companion helper that applies, registers or resets options.
 */
class ItemUpdateHandler(private val settings: HistoryProvider, private val itemStore: ItemStore, private val stateTracker: Bridge) : PipelineHandler<BaseImageItem>() {
  override fun id(): String =
      strings[73]

  /**
   * The user file is removed before the state directory, and each deletion is skipped when its
   * target is absent.
   */
  override fun cleanup(baseImageFeedItem: BaseImageItem) {
    deleteUserVmOptions(baseImageFeedItem)
    deleteStateDirectory(baseImageFeedItem)
  }

  /**
   * A null previous item makes migration skip the previous-item branch and go straight to other
   * installations.
   */
  override suspend fun onInstall(item: AppItem) {
    migrateVmOptions(item, null)
    applyVmOptions(item, null, stateTracker)
  }

  override suspend fun onUpdate(item: AppItem, previous: AppItem) {
    migrateVmOptions(item, previous)
    applyVmOptions(item, previous, stateTracker)
  }

  override suspend fun onUninstall(item: AppItem) {
    // The casts throw ClassCastException for an item that is not a BaseImageItem.
    deleteStateDirectory(item as BaseImageItem)
    deleteUserVmOptions(item as BaseImageItem)
  }

  override suspend fun onLaunch(item: AppItem) {

  }

  override suspend fun onRefresh(item: AppItem) {
    // A refresh forces registration, while the registration at the end of migration uses the
    // default force of false.
    registerVmOptions(item, stateTracker, true)
  }

  override fun prepareStep(stage: InstallStage, item: AppItem, step: RuleSet, tempDir: File, logsDir: File): RuleSet {
    val config = step.vmOptionsConfig()
    // Reuses the vmoptions file already named by the environment key. Otherwise it creates one in
    // tempDir, seeded from the user's file, and exports its path under the config's own variable
    // (when one is set) and under the shared key.
    val (r, vmoptionsTemplateFile) = if (step.environment().containsKey(PathUtils.vmOptionsFileKey())) {
      step to File(step.environment().getValue(PathUtils.vmOptionsFileKey()))
    } else {
      val file = FileUtils.child(tempDir, "${item.id()}${strings[71]}")
      val userVmOptions = PathUtils.userVmOptionsFile(item as BaseImageItem)
      // copyTo does not overwrite by default, so a file already at this temp path makes it throw.
      if (userVmOptions.exists()) userVmOptions.copyTo(file)
      val variable = step.vmOptionsConfig()?.environmentVariable()
      (if (variable != null) step.withEnvironment(variable to file.absolutePath) else step)
          .withEnvironment(PathUtils.vmOptionsFileKey() to file.absolutePath) to file
    }

    // Without a config, the environment is still updated, but the file contents are left
    // untouched.
    if (config != null) {
      val vmOptions = VmOptions.read(vmoptionsTemplateFile)
      // Each file option is read from the vmoptions entry, or else from product info when that
      // file exists. An unresolvable or missing file is fatal. For example, key k pointing at
      // /opt/k is copied to tempDir/k, and the entry is rewritten to that copy.
      config.fileOptions().forEach { key ->
        val vmOptionsValue = resolveOptionFile(item, vmOptions, key)
            ?: Errors.fatal("${strings[23]}$key${strings[21]}${item.installDir()}")
        if (!vmOptionsValue.exists()) Errors.fatal("${strings[32]}$vmOptionsValue${strings[26]}")
        Logger.a("${step.displayName()}${strings[41]}$vmOptionsValue${strings[48]}$tempDir")

        val migratedRuntimeDir = FileUtils.child(tempDir, key)
        FileUtils.copy(vmOptionsValue, migratedRuntimeDir)
        vmOptions.put(key, OptionValue.of(migratedRuntimeDir))
      }
      config.directoryOptions().forEach {
        // Directory options get an empty directory under tempDir, named after the option.
        val mappedFile: File = FileUtils.child(tempDir, it).also { it.mkdirs() }
        vmOptions.put(it, OptionValue.of(mappedFile))
      }
      vmOptions.put(strings[59], OptionValue.of(logsDir))
      // Extra options are merged last, after the file, directory and log entries are set.
      if (config.extraOptions().isNotEmpty()) vmOptions.merge(VmOptions.parse(config.extraOptions()))
      // The file is saved back to the same path the returned environment points to.
      vmOptions.save(vmoptionsTemplateFile)
    }

    return r
  }

  override fun prepareCommand(stage: InstallStage, item: AppItem, step: RuleSet, command: ResourceSpec, tempDir: File, logsDir: File): ResourceSpec {
    val shComponents = command.vmOptionsConfig()
    val extraOptions = shComponents?.extraOptions()
    // A command without a config, or with no extra options, is returned unchanged, and no file is
    // created.
    if (extraOptions.isNullOrEmpty()) return command
    val (r, vmoptionsTemplateFile) = if (command.environment().containsKey(PathUtils.vmOptionsFileKey())) {
      command to File(command.environment().getValue(PathUtils.vmOptionsFileKey()))
    } else {
      val file = FileUtils.child(tempDir, "${item.id()}${strings[44]}")
      val userVmOptions = PathUtils.userVmOptionsFile(item as BaseImageItem)
      if (userVmOptions.exists()) userVmOptions.copyTo(file)
      // The variable name comes from the step's config, not the command's.
      val variable = step.vmOptionsConfig()?.environmentVariable()
      (if (variable != null) command.withEnvironment(variable to file.absolutePath) else command)
          .withEnvironment(PathUtils.vmOptionsFileKey() to file.absolutePath) to file
    }

    val vmOptions = VmOptions.read(vmoptionsTemplateFile)
    vmOptions.merge(VmOptions.parse(extraOptions))
    // Command-specific options are applied to the merged set before it is written.
    applyCommandOptions(vmOptions, stateTracker, item)
    vmOptions.save(vmoptionsTemplateFile)
    return r
  }

  /**
   * Writes start and end log markers even when the bootstrap log is absent. Each log line is
   * trimmed and prefixed with the step's display name.
   */
  override fun afterStep(stage: InstallStage, item: AppItem, step: RuleSet, tempDir: File, logsDir: File) {
    val bootstrapLog = FileUtils.child(logsDir, strings[8])
    Logger.info("${bootstrapLog.name}${strings[55]}")
    if (bootstrapLog.exists()) {
      val prefix = step.displayName()
      bootstrapLog.readLines().forEach { line -> Logger.a("$prefix${strings[5]}${line.trim()}") }
    }
    Logger.info("${bootstrapLog.name}${strings[70]}")
  }

  // <editor-fold> Migration
  fun migrateVmOptions(item: AppItem, previous: AppItem?) {
    // Without product info, nothing runs, not even the extension stripping or installation
    // migration.
    val prodInfo = item.descriptor().productInfo() ?: return

    stripExtensions(item.installDir())
    migrateInstallation(item)

    val userVMOptionsFeedItem = PathUtils.userVmOptionsFile(item as BaseImageItem)
    // The finally block registers the options whenever the user file exists at the end, including
    // after the early returns.
    try {
      if (userVMOptionsFeedItem.exists()) {
        Logger.a("${strings[72]}$userVMOptionsFeedItem")
        return
      }

      // The first source found wins, in this order: the previous item, other installations in
      // migrator order, then the path from product info.
      if (previous != null && PathUtils.userVmOptionsFile(previous as BaseImageItem).exists()) {
        copyVmOptionsFrom(previous, item)
        return
      }

      val stateFiles = otherInstallations(item)
      for (i in stateFiles) {
        if (PathUtils.userVmOptionsFile(i as BaseImageItem).exists()) {
          copyVmOptionsFrom(i, item)
          return
        }
      }

      val oldInstallationDir = userVmOptionsPathOf(item)
      if (oldInstallationDir != null) {
        if (File(oldInstallationDir).exists()) {
          transferVmOptions(oldInstallationDir, item)
          return
        }
      }
      // Reached only when none of the sources had a file.
      resetVmOptions(item, stateTracker)
    } finally {
      if (userVMOptionsFeedItem.exists()) registerVmOptions(item, stateTracker)
    }
  }

  private fun userVmOptionsPathOf(item: AppItem): String? {
    // Missing product info is fatal here. An empty configured path yields null, so callers skip
    // that source.
    val productInfo = item.descriptor().productInfo() ?: Errors.fatal(strings[45])
    val path = productInfo.userVmOptionsPath()
    if (path.isEmpty()) return null
    return FileUtils.expandPath(path)
  }

  private fun otherInstallations(item: AppItem): List<AppItem> {
    val candidates = itemStore.items()
        .filter { it.productId() == item.productId() && (!it.isSame(item)) }
    return ItemMigrator.forProduct(item.productId()).order(candidates)
  }

  private fun stripExtensions(installDir: String) {
    // Runs only where SystemInfo requires renaming. Each matching file loses its last extension,
    // so a.b.c becomes a.b.
    if (!SystemInfo.requiresRename()) return
    val stateDir = File(installDir, strings[1])
    stateDir.listFiles(FileSuffixFilter).orEmpty().forEach { file ->
      val migratedFile = File(stateDir, file.nameWithoutExtension)
      Logger.b("${strings[65]}$file${strings[56]}$migratedFile")
      // A failed move is logged, and the loop goes on with the next file.
      try {
        FileUtils.move(file, migratedFile)
      } catch (e: Throwable) {
        Logger.error(e, "${strings[64]}$file${strings[39]}$migratedFile")
      }
    }
  }

  fun copyVmOptionsFrom(previous_item: AppItem, item: AppItem) {
    val vmOptionsFileFeedItem = PathUtils.userVmOptionsFile(item as BaseImageItem)
    val userVMOptionsFileCurrentItem = PathUtils.userVmOptionsFile(previous_item as BaseImageItem)

    // The previous file is read here so its original text can be logged if a build migration
    // follows.
    val previousVmOptions = userVMOptionsFileCurrentItem.readText(SystemInfo.charset())

    // Feed fields
    val feedProductInfo = item.descriptor().productInfo() ?: run {
      Logger.b(strings[67])
      return
    }

    // Current update item
    val currentProductInfo = previous_item.descriptor().productInfo() ?: run {
      Logger.b(strings[62])
      return
    }

    if (!userVMOptionsFileCurrentItem.exists()) {
      Logger.b("${strings[47]}$userVMOptionsFileCurrentItem")
      return
    }

    try {
      // If the copy fails, the item falls back to reset options, and no build migration is
      // attempted.
      userVMOptionsFileCurrentItem.copyTo(vmOptionsFileFeedItem)
      Logger.info("${strings[7]}$userVMOptionsFileCurrentItem${strings[24]}$vmOptionsFileFeedItem")
    } catch (e: Throwable) {
      Logger.error(e, "${strings[28]}$userVMOptionsFileCurrentItem${strings[25]}$vmOptionsFileFeedItem${strings[68]}")
      resetVmOptions(item, stateTracker)
      return
    }

    val currentBuild = currentProductInfo.build()
    val feedBuild = feedProductInfo.build()
    // Builds are compared by equality only; any difference triggers migration of the copied file
    // from the old build to the new one.
    if (currentBuild != feedBuild) {
      Logger.info("${strings[31]}$vmOptionsFileFeedItem")
      Logger.info("${strings[54]}$previousVmOptions${strings[69]}")
      Logger.info("${strings[30]}$currentBuild${strings[58]}")
      Logger.info("${strings[0]}$feedBuild${strings[58]}")

      try {
        migrate(vmOptionsFileFeedItem, currentBuild, feedBuild)
      } catch (e: Throwable) {
        Logger.error(e, "${strings[49]}$vmOptionsFileFeedItem${strings[43]}$currentBuild${strings[33]}$feedBuild${strings[11]}${e.message}")
        // A failed migration resets the options but still falls through to the readability check
        // below.
        resetVmOptions(item, stateTracker)
      }

      val startMessage = strings[38]
      try {
        // Re-reading confirms that the resulting file is readable; a read failure is fatal.
        vmOptionsFileFeedItem.readText(SystemInfo.charset())
      } catch (e: Throwable) {
        Errors.fatal("$startMessage${strings[40]}${e.message}", e)
      }
    }
  }

  fun transferVmOptions(user_vm_options_path: String, item: AppItem) {
    // The target is deleted first because copyTo would refuse to overwrite it.
    val userVMOptionsFeedItem = PathUtils.userVmOptionsFile(item as BaseImageItem).also { it.delete() }
    Logger.info("${strings[27]}$user_vm_options_path${strings[61]}$userVMOptionsFeedItem")

    try {
      File(user_vm_options_path).copyTo(userVMOptionsFeedItem)
    } catch (e: Throwable) {
      Logger.error(e, "${strings[36]}$user_vm_options_path${strings[25]}$userVMOptionsFeedItem${strings[63]}${e.message}${strings[13]}")
      // A failed copy leaves the item with reset options instead.
      resetVmOptions(item, stateTracker)
    }
  }

  fun migrateInstallation(item: AppItem) {
    val installationDir = userVmOptionsPathOf(item) ?: return
    val owner = File(installationDir)
    if (!owner.exists()) return

    // A marker next to the file makes this run only once.
    val migrationMark = FileUtils.child(owner.parentFile, strings[4])
    // The marker sits in the parent directory of the configured file, so a second run returns
    // here.
    if (migrationMark.exists()) {
      Logger.a("${strings[66]}$migrationMark${strings[60]}")
      return
    }

    try {
      // The marker is written before cleanup, so a cleanup that fails is not retried on later
      // runs.
      migrationMark.writeText("")
    } catch (e: Throwable) {
      Logger.error(e, "${strings[2]}${e.message}")
    }

    try {
      PathUtils.useFileSession(owner, CleanupAction)
    } catch (e: Throwable) {
      Logger.error(e, "${strings[29]}$installationDir${strings[6]}${e.message}")
    }
  }

  fun deleteUserVmOptions(item: BaseImageItem) {
    val userVMOptionsFeedItem = PathUtils.userVmOptionsFile(item)
    // The isFile check leaves a directory at this path in place.
    if (userVMOptionsFeedItem.isFile) userVMOptionsFeedItem.delete()
  }

  fun deleteStateDirectory(item: BaseImageItem) {
    val stateDirectoryFeedItem = PathUtils.stateDirectory(item)
    if (stateDirectoryFeedItem.exists()) stateDirectoryFeedItem.deleteRecursively()
  }
  // </editor-fold>

  fun resolveOptionFile(item: AppItem, vmoptions: VmOptions, name: String): File? =
      vmoptions.get(name)?.let { File(it) } ?: item.descriptor().productInfo()?.optionFile(name)?.takeIf(File::exists)

  companion object {
    // Holds indices 0 to 73, which the two decode calls fill in order.
    private val strings = Array(74) { "" }

    init {
      // Builds the string table from the two encoded blobs.
      val next = decodeInto(strings, 0, "", 29, 15)
      // The second blob continues at the index where the first one stopped.
      decodeInto(strings, next, "", 39, 89)
    }

    fun applyVmOptions(item: AppItem, previous: AppItem?, tracker: Bridge): Unit = TODO()

    fun registerVmOptions(item: AppItem, tracker: Bridge, force: Boolean = false): Unit = TODO()

    fun resetVmOptions(item: AppItem, tracker: Bridge): Unit = TODO()

    fun migrate(file: File, fromBuild: String, toBuild: String): Unit = TODO()

    private fun applyCommandOptions(vmOptions: VmOptions, tracker: Bridge, item: AppItem): Unit = TODO()

    // Each entry after the first is prefixed by a char holding its length.
    private fun decodeInto(table: Array<String>, start: Int, blob: String, firstLength: Int, key: Int): Int {
      var next = start
      var length = firstLength
      var offset = 0
      // The first entry's length is given. Each later entry is preceded by one char whose code is
      // its length. For example, 3 chars, then a char of code 2, then 2 chars give two entries:
      // offset goes 3, 4, 6, and the call returns start+2.
      while (true) {
        table[next++] = decode(key, mask(blob.substring(offset, offset + length)))
        offset += length
        if (offset >= blob.length) return next
        length = blob[offset].code
        offset++
      }
    }

    private fun mask(s: String): CharArray {
      val chars = s.toCharArray()
      // Only single-char entries get bit 2 flipped before decoding.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 4).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // Each char is XORed with key XOR a salt that cycles by position. For example, index 8
        // uses 8 % 7 = 1, so the salt is 102.
        val salt = when (i % 7) {
          0 -> 26
          1 -> 102
          2 -> 104
          3 -> 115
          4 -> 25
          5 -> 89
          else -> 4
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      // Interning lets equal decoded entries share one String instance.
      return String(chars).intern()
    }
  }
}
