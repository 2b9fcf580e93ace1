/*
 * Gathers scan results in onScanFinished from three sources in turn, passing them on through the
 * inherited scanPath and addResult. The first pass walks subkeys of one registry key in HKCU and
 * HKLM, with wow6432 set both ways. For each known key with an existing directory and non-empty
 * values, it hands that directory to scanPath. The second pass pairs HKLM subkeys of another key
 * with a marker file in their directory, adding an entry per key plus entries derived from HKCU
 * subkey names. The third adds entries for each Visual Studio 2017 instance and for matching files
 * in an undo directory. Key names, value names and log text all come from the companion's decoded
 * string table.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class StaleInstallCleaner() : ArtifactScanner() {

  override fun onScanFinished() {
    // Read once before any loop; when it is null, every loop below stops after its first pass and
    // the existence and prefix checks are bypassed.
    val guard = Guard.cachedInts

    for (hive in listOf(RegistryHive.RegistryHive_HKCU, RegistryHive.RegistryHive_HKLM)) {
      // Each hive is enumerated with wow6432 true and then false.
      for (wow6432 in listOf(true, false)) {
        val baseKey = strings[13]
        for (registryKeyName in FileContentUtils.subKeyNames(
          hive, baseKey, wow6432
        )) {
          // Only keys accepted by isKnownKey have their values read; others go straight to the
          // guard check.
          var needAlt = isKnownKey(registryKeyName)

          if (needAlt) {

            val fullKeyPath = baseKey + '\\' + registryKeyName
            // Without the first value, fall back to the grandparent directory of the path in the second one
            val installAppPathsNonExpand =
              FileContentUtils.readValue(hive, fullKeyPath, strings[31], wow6432)
            var installDir =
              if (installAppPathsNonExpand.isNotEmpty()) installAppPathsNonExpand else {
                val location = FileContentUtils.readValue(hive, fullKeyPath, strings[6], wow6432)
                if (location.isNotEmpty()) {
                  val file = File(location)
                  // For an existing file at C:\a\b\c.exe this yields C:\a, two levels above the
                  // file.
                  if (file.exists()) file.parentFile.parent else ""
                } else ""
              }

            val displayName =
              FileContentUtils.readValue(hive, fullKeyPath, strings[22], wow6432)

            val uninstallString =
              FileContentUtils.readValue(hive, fullKeyPath, strings[21], wow6432)

            // Skip the entry if any of the values above are blank or the directory is gone
            var initialDirMissing = installDir == "" || !File(installDir).exists()
            var uninstallStringCleared = displayName == "" || uninstallString == ""
            // True when either check fails, so only entries with an existing directory and
            // non-empty displayName and uninstallString reach scanPath.
            var tbKeyRemainsAfterCleanup = initialDirMissing || uninstallStringCleared
            if (!tbKeyRemainsAfterCleanup) {
              W7.i.b(
                strings[29] + installDir + ' ' + displayName + strings[3] + uninstallString + ')'
              )

              // The publisher value is read only for entries that passed the checks above.
              val publisher =
                FileContentUtils.readValue(hive, fullKeyPath, strings[25], wow6432)

              scanPath(installDir, publisher)
            }
          }
          if (guard == null) break
        }
        if (guard == null) break
      }
      if (guard == null) break
    }

    val scanKey = strings[28]
    val markerFileName = strings[19]
    for (wow6432 in listOf(true, false)) {
      for (registryKeyName in FileContentUtils.subKeyNames(
        RegistryHive.RegistryHive_HKLM, scanKey, wow6432
      )) {
        val fullKeyPath = scanKey + "" + registryKeyName
        val installDir =
          FileContentUtils.readValue(
            RegistryHive.RegistryHive_HKLM, fullKeyPath, strings[17], wow6432
          )
        // A subkey counts only if its strings[17] value names an existing directory; the marker
        // file inside it is then also required unless guard is null.
        if (installDir != "" && File(installDir).exists()) {
          val logFile = File(installDir, markerFileName)
          val logFileExists = logFile.exists()
          if (!logFileExists) {
            W7.i.b(strings[9] + installDir + strings[18] + logFile + strings[32])
          }
          if (logFileExists || guard == null) {
            W7.i.b(strings[4] + registryKeyName + strings[12] + installDir)

            // Keys missing from ReplacementTable.mappings are shown under their own name.
            var displayName = ReplacementTable.mappings[registryKeyName] ?: registryKeyName
            val app = strings[5] + displayName
            // The base entry gets an empty third argument; entries added in the HKCU loop below
            // carry the rest of the subkey name there instead.
            addResult(
              Singletons.createEntry(
                logFile, registryKeyName, "", null, app
              )
            )
            for (it in FileContentUtils.subKeyNames(RegistryHive.RegistryHive_HKCU, scanKey, wow6432)) {
              if ((it.startsWith(registryKeyName) || guard == null) &&
                (!it.startsWith(registryKeyName + "") || guard == null) &&
                (it != registryKeyName || guard == null)
              ) {
                // Example: key AB and HKCU subkey AB12 give v = "12".
                val v = it.drop(registryKeyName.length)
                W7.i.b(strings[23] + v)
                addResult(
                  Singletons.createEntry(
                    logFile, registryKeyName, v, null, app
                  )
                )
              }
              if (guard == null) break
            }
          }
        }
        if (guard == null) {
          break
        }
      }
      if (guard == null) {
        break
      }
    }
    for (instance in VisualStudio2017.findInstances()) {
      W7.i.b(strings[30] + instance.instanceId + ' ' + instance.displayName + ' ' + instance.version + strings[33] + instance.installPath)
      // A missing install path is logged and, unless guard is null, skips the instance.
      val installPathExists = File(instance.installPath).exists()
      if (!installPathExists) {
        W7.i.c(strings[2] + instance.installPath + strings[34])
      }
      if (installPathExists || guard == null) {
        // The marker file sits directly in the instance's install path and is used as the file for
        // every entry of that instance.
        val logFile = File(instance.installPath, strings[24])
        val logFileExists = logFile.exists()

        if (!logFileExists) {
          W7.i.c(strings[1] + logFile.path + strings[7] + strings[0] + instance.installPath + strings[10])
        }

        if (logFileExists || guard == null) {
          addResult(
            Singletons.createEntry(
              logFile,
              instance.version,
              "",
              instance.instanceId.toString(),
              instance.displayName.toString()
            )
          )

          // The undo directory sits two levels below SystemPaths.basePath(); its path is logged
          // before any file is listed.
          val installUndoDir = File(SystemPaths.basePath()).resolveChild(strings[14]).resolveChild(strings[20])
          W7.i.b(installUndoDir.path)

          val versionParts = instance.version.split(*charArrayOf())
          // Versions with fewer than two parts add only the base entry.
          if (versionParts.size >= 2) {
            val instancePrefix = versionParts[0] + "" + versionParts[1] + "" + instance.instanceId
            // listFiles returns null for a missing or unreadable directory, which the elvis turns
            // into an empty list; sorting makes entries follow name order.
            val undoArtifacts = installUndoDir.listFiles(PatternDirectoryFilter(instancePrefix))?.let { files ->
              val names = ArrayList<String>(files.size)
              for (file in files) {
                names.add(file.name)
                if (guard == null) break
              }
              names.sorted()
            } ?: emptyList()

            for (name in undoArtifacts) {
              // Only names longer than the prefix that start with it qualify; the part after the
              // prefix becomes the entry's third argument.
              if ((name != instancePrefix && name.startsWith(instancePrefix)) || guard == null) {
                val v = name.drop(instancePrefix.length)
                W7.i.b(strings[27] + installUndoDir.resolveChild(name).path)
                addResult(
                  Singletons.createEntry(
                    logFile, instance.version.toString(), v, instance.instanceId.toString(), instance.displayName.toString()
                  )
                )
              }
              if (guard == null) break
            }
          }
        }
      }
      if (guard == null) break
    }
  }

  private companion object {
    // String table, decoded once from the encoded blobs
    private val strings: Array<String> = run {
      // Filled in order through count; all 35 slots are expected to be written by the two blobs.
      val table = Array(35) { "" }
      var count = 0
      var blob = ""
      var blobLength = blob.length
      // The first chunk's length is fixed; every later length is the char code stored just after
      // the previous chunk, which the increment of position then skips.
      var chunkLength = 0x13
      var position = -1
      var key = 6
      var onLastBlob = false
      while (true) {
        position++
        table[count++] = xorDecode(key, unmask(blob.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < blobLength) {
          chunkLength = blob[position].toInt()
          continue
        }
        // Once the first blob is used up, the second is read with its own starting length and key,
        // and the loop ends after it is used up as well.
        if (onLastBlob) break
        blob = ""
        blobLength = blob.length
        chunkLength = 0x4
        position = -1
        key = 107
        onLastBlob = true
      }
      table
    }

    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      // Only a one-char chunk is changed, by XOR with 0x48; longer chunks pass through as they
      // are.
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x48).toChar()
      }
      return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask repeats every 7 chars; for example, index 8 gives 8 % 7 = 1 and mask 34, so
        // with key 6 the char is XORed with 6 xor 34 = 38.
        val mask = when (index % 7) {
          0 -> 14
          1 -> 34
          2 -> 32
          3 -> 21
          4 -> 98
          5 -> 50
          else -> 72
        }
        chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
      }
      // Interning makes equal decoded strings share one instance.
      return String(chars).intern()
    }
  }
}
