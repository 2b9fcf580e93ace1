/*
 * Finds installed products in three passes during afterScan and registers each one through addItem
 * with a FeedKeys.create record. The first pass lists subkeys of one path under HKCU and HKLM in
 * both registry views (the boolean flag). It takes an install location from a value, or from the
 * display icon's grandparent directory, and passes it with a date to scanDirectory. The second
 * pass reads an executable path for each HKLM subkey of another path and adds one item for it,
 * plus items for matching HKCU subkeys. The third pass walks VisualStudio2017.listInstances() and
 * adds one item per instance and one per matching data directory. Registry paths, value names and
 * log text come from the decoded s array.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.b.pM
import org.tinylog.kotlin.Logger

class RegistryAppScanner(factory: ItemFactory) : BaseAppScanner(factory) {
  override fun afterScan() {
    // When this is non-null, every loop below stops after its first iteration, and the continue
    // statements that skip missing files are bypassed.
    val t = DebugFlags.getStringTable()

    val registryRoots = listOf(RegistryHive.RegistryHive_HKCU, RegistryHive.RegistryHive_HKLM)
    for (registryRoot in registryRoots) {
      for (view in listOf(true, false)) {
        for (subKey in WindowsShell.listRegistrySubkeys(registryRoot, s[28], view)) {
          // Only subkeys for which isIgnoredName returns true are read.
          if (isIgnoredName(subKey)) {
            var installLocation = WindowsShell.readRegistryString(registryRoot, "${s[28]}\\$subKey", s[32], view)

            if (installLocation.isEmpty()) {
              // Fall back to the directory two levels above the display icon
              val displayIcon = WindowsShell.readRegistryString(registryRoot, "${s[28]}\\$subKey", s[26], view)
              installLocation = if (displayIcon.isNotEmpty()) {
                val displayIconFile = File(displayIcon)
                // For example, an icon at C:\A\bin\app.exe gives C:\A. A missing icon file gives
                // an empty location.
                if (displayIconFile.exists()) displayIconFile.parentFile.parent else ""
              }
              else
                ""
            }
            val normalizedInstallLocation = installLocation

            val displayName = WindowsShell.readRegistryString(registryRoot, "${s[28]}\\$subKey", s[5], view)
            val displayVersion = WindowsShell.readRegistryString(registryRoot, "${s[28]}\\$subKey", s[11], view)

            // An entry is accepted only if all four checks pass. An empty name or version drops it
            // even when the directory exists.
            if (normalizedInstallLocation != "" && File(normalizedInstallLocation).exists() && displayName != "" && displayVersion != "") {
              Logger.info("${s[20]}$normalizedInstallLocation $displayName${s[19]}$displayVersion)")

              // The install date is read only for accepted entries and is handed to scanDirectory
              // with the location.
              val installDate = WindowsShell.readRegistryString(registryRoot, "${s[28]}\\$subKey", s[10], view)
              scanDirectory(normalizedInstallLocation, installDate)
            }
          }
          if (t != null) break
        }
        if (t != null) break
      }
      if (t != null) break
    }

    val root = s[16]
    val target = s[22]

    for (view in listOf(true, false)) {
      for (subKey in WindowsShell.listRegistrySubkeys(RegistryHive.RegistryHive_HKLM, root, view)) {
        val exePath = WindowsShell.readRegistryString(RegistryHive.RegistryHive_HKLM, root + "" + subKey, s[30], view)
        if (exePath != "" && File(exePath).exists()) {
          // The executable path is treated as a directory, and target is resolved beneath it.
          val location = File(exePath, target)
          if (!location.exists()) {
            Logger.info("${s[9]}$exePath${s[34]}${location}${s[7]}")
            if (t == null)
              continue
          }
          Logger.info("${s[14]}$subKey${s[3]}$exePath")

          // The product type is looked up in productMap by subkey, falling back to the subkey
          // itself, and is prefixed with s[23].
          val v = s[23] + (ProductTypeMap.productMap[subKey] ?: subKey)
          val fullVersion = subKey
          val vr = ""
          addItem(FeedKeys.create(location, fullVersion, vr, null, v))

          // HKCU subkeys under the same root and view are checked against the HKLM subkey.
          for (extraKey in WindowsShell.listRegistrySubkeys(RegistryHive.RegistryHive_HKCU, root, view)) {
            if (!extraKey.startsWith(subKey) && t == null)
              continue
            if (extraKey.startsWith(subKey + "") && t == null)
              continue
            if (subKey == extraKey && t == null)
              continue

            // The variant is the remainder after the subkey prefix, for example subKey "X" and
            // extraKey "X-b" give "-b".
            val variantInfo = extraKey.substring(subKey.length)
            Logger.info("${s[2]}$variantInfo")
            addItem(FeedKeys.create(location, fullVersion, variantInfo, null, v))

            if (t != null) break
          }
        }
        if (t != null) break
      }
      if (t != null) break
    }

    // Visual Studio instances
    for (instance in VisualStudio2017.listInstances()) {
      Logger.info("""${s[24]}${instance.instanceId} ${instance.installationPath} ${instance.installationVersion}${s[31]}${instance.displayName}""")
      // The instance's displayName is used as its install directory. A missing directory is logged
      // and the instance skipped.
      if (!File(instance.displayName).exists()) {
        Logger.b("""${s[35]}${instance.displayName}${s[8]}""")
        if (t == null)
          continue
      }

      val location = instance.displayName
      // The file s[29] under that directory becomes the item's location. If it is missing, the
      // instance is logged and skipped.
      val locationExe = File(location, s[29])

      if (!locationExe.exists()) {
        Logger.b("${s[0]}${locationExe.path}${s[15]}${s[21]}${instance.displayName}${s[27]}")
        if (t == null)
          continue
      }

      // One base item is added per instance, with an empty variant.
      addItem(FeedKeys.create(locationExe, instance.installationVersion, "", instance.instanceId.toString(), instance.installationPath.toString()))

      val jetBrainsUserData = File(AppPaths.localDataPath)
      val checkedPath = FileUtils.resolveChild(jetBrainsUserData, s[33])
      // The data directory is localDataPath/s[33]/s[12].
      val dataPath = FileUtils.resolveChild(checkedPath, s[12])
      Logger.info(dataPath.path)

      val versionParts = instance.installationVersion.split(*charArrayOf())
      // Data directories are scanned only when the version yields at least two parts.
      if (versionParts.size >= 2) {
        // The prefix joins the first two version parts and the instance id with no separator.
        val instancePrefixPattern = "${versionParts[0]}${""}${versionParts[1]}${""}${instance.instanceId}"

        // A null listing becomes an empty list. Otherwise the names are passed through pM.f before
        // the loop.
        val namesInScope = dataPath.listFiles(PrefixDirectoryFilter(instancePrefixPattern))?.map { it.name }?.let { pM.f(it) } ?: emptyList()

        for (payloadName in namesInScope) {
          // A directory named exactly the prefix is skipped. For others, the text after the prefix
          // becomes the variant, for example prefix "P" and name "Pexp" give "exp".
          if (payloadName != instancePrefixPattern || t != null) {
            if (payloadName.startsWith(instancePrefixPattern) || t != null) {
              val variantSuffix = payloadName.substring(instancePrefixPattern.length)
              val payloadPath = FileUtils.resolveChild(dataPath, payloadName).path

              Logger.info("${s[13]}$payloadPath")

              addItem(FeedKeys.create(locationExe, instance.installationVersion.toString(), variantSuffix, instance.instanceId.toString(), instance.installationPath.toString()))
            }
          }

          if (t != null) break
        }
      }

      if (t != null) break
    }
  }

  companion object {
    private val decodedStrings = buildList(36) {
      // Two packed blocks of length-prefixed segments; each block's first segment length is given up front
      var obj = ""
      var key = 8
      var segmentLength = '&'.code
      var keyIndex = -1
      var secondBlock = false

      while (true) {
        keyIndex++
        val bytes = obj.substring(keyIndex, keyIndex + segmentLength)
        val chars = decodeChars(bytes)
        val decodedStr = decodeString(key, chars)
        add(decodedStr)
        keyIndex += segmentLength
        if (keyIndex < obj.length) {
          segmentLength = obj[keyIndex].code
        }
        else if (!secondBlock) {
          obj = ""
          key = 104
          segmentLength = '\u001c'.code
          keyIndex = -1
          secondBlock = true
        }
        else {
          break
        }
      }

    }

    /**
     * Only a one-character segment gets an extra XOR with 72.
     */
    private fun decodeChars(s: String): CharArray {
      var chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = ((chars[0].toInt() xor 72).toChar())
      }
      return chars
    }

    /**
     * The salt cycles every seven characters by index, XORed together with the block key.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
      val n = chars.size
      for (i in 0 until n) {
        val saltChar = when (i % 7) {
          0 -> 38.toChar()
          1 -> 71.toChar()
          2 -> 43.toChar()
          3 -> 49.toChar()
          4 -> 122.toChar()
          5 -> 120.toChar()
          else -> 72.toChar()
        }
        chars[i] = (chars[i].toInt() xor (key xor saltChar.toInt())).toChar()
      }
      return String(chars).intern()
    }

    /**
     * This is declared last so that decodedStrings is already built. The s[n] indexes above depend
     * on segment order.
     */
    private val s: Array<String> = decodedStrings.toTypedArray()
  }
}
