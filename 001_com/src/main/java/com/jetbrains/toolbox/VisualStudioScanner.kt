/*
 * Finds installed products through three sources and registers each one through addItem. First it
 * walks the subkeys of one base key under HKCU and HKLM, in both 64-bit and 32-bit registry views.
 * It resolves an install directory either directly or from a package path and passes qualifying
 * directories to scanDirectory. Next it reads HKLM uninstall entries and adds one item per entry,
 * plus one item per matching HKCU subkey edition. Last, it adds each VisualStudio2017 instance's
 * devenv file and any edition names found as entries under a directory inside the runtime path.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.b.pM
import org.tinylog.kotlin.Logger

class VisualStudioScanner(
  locals: ChannelLocator
) : AppFeedProcessor(locals) {
  override fun onCollected() {
    val stringCache = Guard.stringCache
    val localMachine = RegistryHive.RegistryHive_HKLM
    val currentUser = RegistryHive.RegistryHive_HKCU
    // HKCU is searched before HKLM, and the 64-bit view comes before the 32-bit one, so HKCU
    // entries are scanned first when keys repeat.
    for (hive in listOf(currentUser, localMachine)) {
      for (is64Bit in listOf(true, false)) {
        val baseKey = strings[8]
        for (key in listRegistrySubKeys(hive, baseKey, is64Bit)) {
          // Only subkeys for which isExcluded returns true are examined further.
          if(isExcluded(key)) {
            val directValue = readRegistryValue(hive, baseKey + "\\" + key, strings[11], is64Bit)
            // A non-empty direct value wins; otherwise the package path is tried, and an empty
            // string means neither gave a usable directory.
            val install_dir = if (directValue.isNotEmpty()) {
              directValue
            } else {
              val packagePath = readRegistryValue(hive, baseKey + "\\" + key, strings[6], is64Bit)
              if (packagePath.isNotEmpty()) {
                // The install directory is two levels above the package file
                val packageFile = File(packagePath)
                if (packageFile.exists()) {
                  // For a package file at /opt/x/y/pkg.xml this yields /opt/x.
                  packageFile.parentFile.parent
                } else {
                  ""
                }
              } else {
                ""
              }
            }
            val productValue = readRegistryValue(hive, baseKey + "\\" + key, strings[4], is64Bit)
            val productVersion = readRegistryValue(hive, baseKey + "\\" + key, strings[21], is64Bit)
            // All four values must be non-empty and the directory must exist on disk; otherwise
            // the key is skipped without logging.
            if (install_dir != "" && File(install_dir).exists() && productValue != "" && productVersion != "") {
              Logger.info(strings[34] + install_dir + ' ' + productValue + strings[17] + productVersion + ')')
              scanDirectory(install_dir, readRegistryValue(hive, baseKey + "\\" + key, strings[2], is64Bit))
            }
          }
          // With Guard.stringCache non-null, each of these three loops stops after its first pass.
          if (stringCache != null) break
        }
        if (stringCache != null) break
      }
      if (stringCache != null) break
    }
    val uninstallKey = strings[20]
    val executableName = strings[14]
    for (is64Bit in listOf(true, false)) {
      for (item in listRegistrySubKeys(localMachine, uninstallKey, is64Bit)) {
        val installLocation = readRegistryValue(localMachine, uninstallKey + "" + item, strings[7], is64Bit)
        // Entries without an install location, or whose location is missing on disk, are skipped
        // silently.
        if (installLocation != "" && File(installLocation).exists()) {
          val produkt = File(installLocation, executableName)
          // A missing executable is logged; with Guard.stringCache null the entry is then skipped,
          // otherwise an item is still added for the missing file.
          if (!produkt.exists()) {
            Logger.info(strings[12] + installLocation + strings[19] + produkt + strings[16])
            if (stringCache == null) continue
          }
          Logger.info(strings[3] + item + strings[31] + installLocation)
          // DefaultProductAliases can map the subkey name to another product name, and names it
          // does not map are used as they are.
          val productPattern = strings[26] + (DefaultProductAliases.aliases[item] ?: item)
          addItem(VisualStudioItem.createItem(produkt, item, "", null, productPattern))

          for (key2 in listRegistrySubKeys(currentUser, uninstallKey, is64Bit)) {
            if ((key2.startsWith(item) || stringCache != null) &&
              (!key2.startsWith(item + "") || stringCache != null) &&
              (key2 != item || stringCache != null)) {
              // The edition is whatever follows the item name in the HKCU key; for example, item
              // VS15 and key VS15Exp give Exp.
              val edition = key2.drop(item.length)
              Logger.info(strings[1] + edition)
              addItem(VisualStudioItem.createItem(produkt, item, edition, null, productPattern))
            }
            if (stringCache != null) break
          }
        }
        if (stringCache != null) break
      }
      if (stringCache != null) break
    }

    for(instance in VisualStudio2017.instances) {
      Logger.info(strings[15] + instance.instanceId + ' ' + instance.installationPath + ' ' + instance.installationVersion + strings[5] + instance.displayName)
      // The displayName is used as a directory path here, and the item's last argument is
      // installationPath.
      if(!File(instance.displayName).exists()) {
        Logger.b(strings[0] + instance.displayName + strings[25])
        // A missing directory or devenv file is logged, and with Guard.stringCache null the
        // instance is skipped.
        if (stringCache == null) continue
      }
      val devenv = File(instance.displayName, strings[28])
      if(!devenv.exists()) {
        Logger.b(strings[24] + devenv.path + strings[27] + strings[18] + instance.displayName + strings[35])
        if (stringCache == null) continue
      }
      addItem(VisualStudioItem.createItem(devenv, instance.installationVersion, "", instance.instanceId.toString(), instance.installationPath.toString()))

      val dir = File(InstallPaths.runtimeDirPath)
      val subDir = FileUtils2.resolveFile(dir, strings[29])
      val extension = FileUtils2.resolveFile(subDir, strings[30])
      Logger.info(extension.path)
      val parts = instance.installationVersion.split(*charArrayOf())
      // Versions with fewer than two parts add only the base devenv item and no editions.
      if(parts.size>=2) {
        val suffix = parts[0] + "" + parts[1] + "" + instance.instanceId
        // PatternDirectoryFilter(suffix) decides which entries are listed, and a null result from
        // listFiles becomes an empty list.
        val files = extension.listFiles(PatternDirectoryFilter(suffix))
        val lines = if (files != null) {
          val names = ArrayList<String>(files.size)
          for (file in files) {
            names.add(file.name)
            if (stringCache != null) break
          }
          // A null result from pM.f is treated as having no names.
          pM.f(names) ?: listOf()
        } else {
          listOf()
        }
        for(item in lines) {
          // Names equal to the prefix are left out, and any longer name that starts with it
          // becomes an edition named by the part after the prefix.
          if((item != suffix && item.startsWith(suffix)) || stringCache != null) {
            val name = item.drop(suffix.length)
            Logger.info(strings[32] + FileUtils2.resolveFile(extension, item).path)
            addItem(VisualStudioItem.createItem(devenv, instance.installationVersion.toString(), name, instance.instanceId.toString(), instance.installationPath.toString()))
          }
          if (stringCache != null) break
        }
      }
      // With Guard.stringCache non-null, only the first instance is processed.
      if (stringCache != null) break
    }
  }

  companion object {
    private val strings : Array<String>

    // Decodes the packed string table
    init {
      val table = arrayOfNulls<String>(36)
      var count = 0
      var data = ""
      var length = data.length
      var chunk = 39
      var key = 47
      var index = -1
      var lastPart = false
      while (true) {
        index++
        table[count++] = decode(key, prepare(data.substring(index, index + chunk)))
        index += chunk
        if (index < length) {
          chunk = data[index].code
          continue
        }
        if (lastPart) break
        data = ""
        length = data.length
        chunk = 0x15
        key = 92
        index = -1
        lastPart = true
      }
      strings = table as Array<String>
    }

    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x69).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 4
          1 -> 26
          2 -> 62
          3 -> 8
          4 -> 76
          5 -> 117
          else -> 105
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
