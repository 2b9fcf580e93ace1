/*
 * Keeps an installed item's JVM options file in step with its bundled defaults and with proxy
 * settings. installItem prepares the install directory, copying an earlier build when one exists,
 * and then calls configureItem. configureItem strips incompatible options, applies proxy arguments
 * and finally runs syncVmoptions. mergeVmoptions carries user edits across a change of defaults,
 * and writeDefaultVmoptions overwrites the file before configuring it. Log text and option names
 * come from the strings table, which is built once when the object is initialized.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.server.ProxyProvider
import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

object VmOptionsUpdater {

  // encoded string table, filled when the object is initialized
  private val strings: Array<String> = decodeStrings()

  fun installItem(item: ToolboxItem, previous: ToolboxItem?, proxy: ProxyProvider) {
    val installDir = getInstallDir(item)
    // A copy happens only when the target directory is absent; it is created first so that
    // copyTree has a destination.
    if (!installDir.isDirectory) {
      //check if we can just copy the old build
      pickSourceDirectory(item, previous)?.let { directory ->
        Files.createDirectory(installDir.toPath())
        FileUtils.copyTree(directory, installDir)
      }
    }
    // The directory is checked again because the copy may have just created it; if it is still
    // missing, the options are applied through AppInitAction instead.
    if (installDir.isDirectory)
      getVmoptionsFile(item).applyTo(FilePathWriter(installDir))
    else
      getVmoptionsFile(item).applyTo(AppInitAction)
    configureItem(item, proxy)
  }

  private fun pickSourceDirectory(item: ToolboxItem, previousItem: ToolboxItem?): File? {
    // The list order gives the previous item's install directory precedence over the icon
    // directory, and nulls are dropped; if neither is a directory, the result is null and nothing
    // is copied.
    val paths = listOfNotNull(previousItem?.let { getInstallDir(it) }, item.baseItem.icon?.directory)
    return paths.firstOrNull { it.isDirectory }?.also {
      Logger.info("${strings[8]}$it")
    }
  }

  fun mergeVmoptions(vmoptionsPath : File, previousVmoptionsContent: String, nextVmoptionsContent : String) {
    val currentText = vmoptionsPath.readText(Settings.instance.charset)
    val current = SettingsFile.parser.parseText(currentText)
    val old = SettingsFile.parser.parseText(previousVmoptionsContent)

    val linesFromOldConfig: List<String> = previousVmoptionsContent
      .lines()
      .map { line -> line.trim() }
      .filter { !it.isBlank() }

    val linesFromNewConfig: List<String> = nextVmoptionsContent
      .lines()
      .map { line -> line.trim() }
      .filter { !it.isBlank() }

    val merged: SettingsFile = SettingsFile.parser.fromLines(
      currentText
        .lines()
        .filter {
          // A current line is dropped only if it was in the old defaults and is gone from the new
          // ones; for example, with old "-Xmx512m", new "-Xmx750m" and current "-Xmx512m", the
          // current line is removed. Lines the user added never appear in the old defaults, so
          // they survive.
          it.isNotBlank() && !(linesFromOldConfig.contains(it.trim()) && !linesFromNewConfig.contains(it.trim()))
        })
    // Only new-default lines that were absent from the old defaults are added, so "-Xmx750m" from
    // the example lands here.
    merged.merge(SettingsFile.parser.fromLines(linesFromNewConfig.filter { !(linesFromOldConfig.contains(it.trim())) }))
    val currentPrimary = current.primary
    // The user's primary value is kept only if it differs from the old default; a missing old
    // primary compares as the empty string.
    if (currentPrimary != null && currentPrimary != (old.primary ?: "")) {
      merged.setPrimary(currentPrimary)
    }
    // These four options always take the value from the current file, overriding whatever the
    // merge produced.
    for (name in listOf(strings[34], strings[22], strings[31], strings[7])) {
      current.getOption(name)?.let { value -> merged.setOption(name, value) }
    }
    merged.save(vmoptionsPath)
    syncVmoptions(vmoptionsPath, nextVmoptionsContent)
  }

  fun removeOptions(vmoptions_path : File, incompatible_options : List<String>) {
    val settings = SettingsFile.parser.parseFile(vmoptions_path)
    for (option in incompatible_options) {
      settings.removeWithPrefix(option)
    }
    settings.save(vmoptions_path)
  }

  /**
   * Just configure item vmoptions file without updating the default settings
   */
  fun configureItem(item: ToolboxItem, proxy: ProxyProvider, force: Boolean = false) {
    // The !! throws NullPointerException for an item without an icon.
    val baseIcon = item.baseItem.icon!!
    val vmoptionsFile = getVmoptionsFile(item)
    // Each step parses and saves the file on its own, so syncVmoptions sees the proxy edits.
    removeOptions(vmoptionsFile, baseIcon.incompatibleOptions)
    applyProxySettings(item, proxy);
    syncVmoptions(vmoptionsFile, baseIcon.defaultVmoptions, force)
  }

  fun applyProxySettings(item: ToolboxItem, proxy: ProxyProvider) {
    val baseIcon = item.baseItem.icon
    if (baseIcon != null) {
      val pathName = getVmoptionsFile(item)
      val settings = SettingsFile.parser.parseFile(pathName)

      applyProxyOptions(settings, proxy, item)
      settings.save(pathName)
    }
  }

  private fun applyProxyOptions(settings: SettingsFile, proxyProvider: ProxyProvider, item: ToolboxItem) {
    val proxy = proxyProvider.configFor(item)
    if (proxy != null) {
      proxy.settings.optionsToRemove.forEach { settings.removeWithPrefix(it) }
      // Removals run before additions, and each added argument has the strings[33] placeholder
      // replaced by proxy.value.
      proxy.settings.optionsToAdd.forEach { settings.addArgument(it.replace(strings[33], proxy.value)) }
    }
  }

  private fun syncVmoptions(vmoptionsPath : File, newConfigText : String, reset: Boolean = false) {
    if (!vmoptionsPath.exists()) {
      Logger.c("${strings[36]}$vmoptionsPath")
      return
    }
    val new = SettingsFile.parser.parseText(newConfigText)
    val current = SettingsFile.parser.parseFile(vmoptionsPath)

    val primary = new.primary
    val heap = new.heapSizeMb
    // If the file is missing or the new defaults lack a primary or a heap size, the method returns
    // without writing anything.
    if (primary == null || heap == null) {
      Logger.c("${strings[25]}$vmoptionsPath")
      return
    }

    var rewrite = reset

    val currentHeapSizedMb = current.heapSizeMb
    if (currentHeapSizedMb == null) {
      Logger.b("${strings[10]}$vmoptionsPath${strings[3]}$primary")
      current.setPrimary(primary)
      rewrite = true
    }
    else if (currentHeapSizedMb < heap) {
      Logger.b("${strings[23]}$currentHeapSizedMb${strings[30]}$heap${strings[32]}$primary${strings[28]}$vmoptionsPath")
      current.setPrimary(primary)
      rewrite = true
    }

    if (current.getOption(strings[20]) != strings[2]) {
      Logger.info("${strings[12]}$vmoptionsPath")
      current.setOption(strings[18], strings[1])
      rewrite = true
    }

    // remove options that point to missing paths under the home directory
    val home = AppPaths.userHomeDir.canonicalPath
    for (option in listOf(strings[26], strings[6], strings[39], strings[15])) {
      val path = current.getOption(option)?.let(::File) ?: continue
      // Only paths that are missing and whose canonical form lies under the user's home directory
      // are removed; missing paths elsewhere stay.
      if (!path.exists() && path.canonicalPath.startsWith(home)) {
        Logger.a("$option=${path.canonicalPath}${strings[41]}")
        current.removeOption(option)
        rewrite = true
      }
    }

    if (rewrite) {
      Logger.info("${strings[37]}$vmoptionsPath")
      current.save(vmoptionsPath)
    }
  }

  fun writeDefaultVmoptions(item: ToolboxItem, proxy: ProxyProvider) {
    val baseIcon = item.baseItem.icon!!
    val vmoptionsFile = getVmoptionsFile(item)
    val config = baseIcon.defaultVmoptions
    Logger.info("${strings[35]}$vmoptionsFile${strings[5]}${strings[27]}$config${strings[0]}")
    // This overwrites any user edits; configureItem then syncs without forcing a rewrite.
    vmoptionsFile.writeText(config, Settings.instance.charset);
    configureItem(item, proxy);
  }

  private fun decodeStrings(): Array<String> {
    // The two blocks fill one array of 42 entries, and the second block starts at the index where
    // the first one stopped.
    val result = arrayOfNulls<String>(42)
    val count = decodeBlock("", 7, 105, result, 0)
    decodeBlock("", 4, 39, result, count)
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
  }

  // each chunk is preceded by a char holding its length, except the first one
  private fun decodeBlock(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
    var count = start
    var chunkLength = firstLength
    var index = 0
    while (true) {
      target[count++] = decodeChunk(key, blob.substring(index, index + chunkLength))
      index += chunkLength
      if (index >= blob.length) return count
      chunkLength = blob[index].code
      index++
    }
  }

  private fun decodeChunk(key: Int, chunk: String): String {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x1a).toChar()
    }
    for (i in chars.indices) {
      // The mask cycles every seven characters and is combined with the block key by xor.
      val mask = when (i % 7) {
        0 -> 113
        1 -> 47
        2 -> 119
        3 -> 66
        4 -> 125
        5 -> 102
        else -> 26
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
