/*
 * Finds installations from three sources during finishScan and registers each as an item through
 * addItem. First, per-user and machine-wide registry subkeys of one key, in both 64-bit and 32-bit
 * views, give base directories that are handed to processDirectory. Second, machine-wide release
 * subkeys of another key give items for a file inside each install path, with extra items for
 * matching per-user subkeys. Third, each VisualStudio2017 instance gives an item for a file in its
 * install path, plus one more item per matching directory under the app data path. Registry keys,
 * value names and log text come from a decoded string table.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.b.pl
import org.tinylog.b.VX

/**
 * The ChannelSource goes straight to the base class, and this class keeps no state of its own
 * beyond the static string table.
 */
class RegistryToolScanner(locals: ChannelSource) : AbstractAppScanner(locals) {
    companion object {
        private val strings: Array<String> = loadStrings()

        // decodes the class's string table
        @Suppress("UNCHECKED_CAST")
        private fun loadStrings(): Array<String> {
            // Uses the same two-pass segment decoder as LocalFileScanner, here filling 36 slots.
            // The first pass starts with segment length 15 and key 79, the second with length 39
            // and key 71.
            val decoded = arrayOfNulls<String>(36)
            var count = 0
            var data = ""
            var length = "".length
            var segmentLength = '\u000f'.code
            var index = -1
            var key = 79
            var secondPart = false
            while (true) {
                index++
                decoded[count++] = decode(key, toChars(data.substring(index, index + segmentLength)))
                index += segmentLength
                if (index < length) {
                    segmentLength = data[index].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = ""
                length = "".length
                segmentLength = '\''.code
                index = -1
                key = 71
                secondPart = true
            }
            return decoded as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A single-character segment gets an extra XOR with 0x4e.
                chars[0] = (chars[0].code xor 0x4e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 11
                    1 -> 104
                    2 -> 110
                    3 -> 95
                    4 -> 47
                    5 -> 90
                    else -> 78
                }
                // Key and position mask are combined with XOR; for example, key 79 at position 1
                // gives 79 xor 104 = 39.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
    override fun finishScan() {
        // collect entries from the registry, in both registry views
        for (view in listOf(RegistryHive.RegistryHive_HKCU, RegistryHive.RegistryHive_HKLM)) {
            // true selects the 64-bit registry view and false the 32-bit one, so both views are
            // read for each hive.
            for (is64: Boolean in listOf(true, false)) {
                for (app in ExecutableInspector.listRegistrySubkeys(view, "${strings[10]}", is64)) {
                    // Only subkeys for which isIgnoredApp returns true are read any further.
                    if (isIgnoredApp(app)) {
                        var basePath: String = ExecutableInspector.readRegistryValue(view, "${strings[10]}\\$app", strings[31], is64)
                        if (basePath.isEmpty()) {
                            // fall back to two levels above the file named by the second value
                            val iconPath = ExecutableInspector.readRegistryValue(view, "${strings[10]}\\$app", strings[21], is64)
                            if (iconPath.isNotEmpty()) {
                                val icon = File(iconPath)
                                if (icon.exists()) {
                                    // If the value names C:\a\b\x.ico, the base path becomes C:\a.
                                    basePath = icon.getParentFile().getParent()
                                }
                            }
                        }
                        val appName = ExecutableInspector.readRegistryValue(view, "${strings[10]}\\$app", strings[13], is64)
                        val appVersion = ExecutableInspector.readRegistryValue(view, "${strings[10]}\\$app", strings[12], is64)
                        // The base path, name and version must all be present, and the base path
                        // must exist on disk; if any check fails, the subkey is skipped without
                        // logging.
                        if (basePath != "" && File(basePath).exists() && appName != "" && appVersion != "") {
                            VX.j.b("${strings[11]}$basePath $appName${strings[16]}$appVersion)")
                            // processDirectory also receives one more value read from the same
                            // subkey.
                            processDirectory(basePath, ExecutableInspector.readRegistryValue(view, "${strings[10]}\\$app", strings[0], is64))
                        }
                    }
                }
            }
        }
        // iterate through the machine-wide registry entries, in both registry views
        for (is64: Boolean in listOf(true, false)) {
            for (release in ExecutableInspector.listRegistrySubkeys(RegistryHive.RegistryHive_HKLM, "${strings[22]}", is64)) {
                // The value is read from the key made of the prefix followed directly by the
                // release name, with no separator added.
                val installPath = ExecutableInspector.readRegistryValue(RegistryHive.RegistryHive_HKLM, "${strings[22]}" + "" + release, strings[29], is64)
                // A missing value, or a path that is not on disk, skips the release without
                // logging.
                if (installPath == "" || !File(installPath).exists())
                    continue
                val releaseFile = File(installPath, "${strings[24]}")
                if (!releaseFile.exists()) {
                    // A missing release file is logged before the release is skipped, unlike a
                    // missing path.
                    VX.j.b("${strings[7]}$installPath${strings[15]}$releaseFile${strings[23]}")
                    continue
                }
                VX.j.b("${strings[30]}$release${strings[5]}$installPath")
                // When LookupTable has an entry for the release name, its text is appended;
                // otherwise the raw release name is appended.
                val displayName = "${strings[25]}" + (LookupTable.lookup[release] ?: release)
                // The base item has an empty classifier and a null fourth argument.
                this.addItem(
                    ExtensionHolder.createItem(
                        releaseFile,
                        release,
                        "",
                        null,
                        displayName
                    )
                )
                // per-user entries whose names extend this release name are added with the remainder as classifier
                for (userDirIt in ExecutableInspector.listRegistrySubkeys(RegistryHive.RegistryHive_HKCU, "${strings[22]}", is64)) {
                    if (userDirIt.startsWith(release) && !userDirIt.startsWith(release + "") && userDirIt != release) {
                        // drop removes as many leading chars as the release name has, and the
                        // remainder becomes the classifier.
                        val classifier = userDirIt.drop(release.length)
                        VX.j.b("${strings[18]}$classifier")
                        this.addItem(
                            ExtensionHolder.createItem(
                                releaseFile,
                                release,
                                classifier,
                                null,
                                displayName
                            )
                        )
                    }
                }
            }
        }

        // collect entries from the VS Installer metadata
        for (instance in VisualStudio2017.listInstances()) {
            VX.j.b("${strings[27]}${instance.instanceId} ${instance.displayName} ${instance.version}${strings[4]}${instance.installPath}")
            val installPath = File(instance.installPath)
            if (!installPath.exists()) {
                // An install path that is gone is logged through VX.j.c rather than VX.j.b, and
                // the instance is skipped.
                VX.j.c("${strings[34]}${instance.installPath}${strings[6]}")
                continue
            }
            // Every item for this instance is built from this file, so a missing file adds
            // nothing, including the per-directory items below.
            val jdkInfo = File(instance.installPath, "${strings[3]}")
            if (!jdkInfo.exists()) {
                VX.j.c("${strings[19]}${jdkInfo.path}${strings[1]}${strings[9]}${instance.installPath}${strings[33]}")
                continue
            }
            // The base item carries the instance ID and display name as strings, with an empty
            // classifier.
            this.addItem(
                ExtensionHolder.createItem(
                    jdkInfo,
                    instance.version,
                    "",
                    instance.instanceId.toString(),
                    instance.displayName.toString()
                )
            )
            // look for directories named after the first two version parts and the instance ID,
            // followed by a suffix; each one found adds an item with that suffix
            val ideAppDataDir = File(AppPaths.instance.getAppDataPath())
            // The scanned directory lies two fixed child levels below the app data path.
            val vsInstancesDir = FileUtils.resolveChild(FileUtils.resolveChild(ideAppDataDir, "${strings[26]}"), "${strings[8]}")

            VX.j.b(vsInstancesDir.path)
            val versionSplit = instance.version.split(*charArrayOf())
            // With fewer than two version parts no prefix can be built, so the directory scan is
            // skipped for this instance.
            if (versionSplit.size < 2) {
                continue
            }

            // The parts and the ID are joined with no separator; version parts 15 and 9 with ID
            // abc give 159abc.
            val majorMinorPrefix = "${versionSplit[0]}" + "" + versionSplit[1] + "" + instance.instanceId
            val channelDirs: Array<out File>? = vsInstancesDir.listFiles(PatternDirectoryFilter(majorMinorPrefix))
            // A null listing gives an empty list, and the names found are passed through pl.f
            // before the loop.
            val nameStrings: List<String> = channelDirs?.map { it.name }?.let { pl.f(it) } ?: emptyList()
            for (channelId in nameStrings) {
                // skip the base directory itself and names without the prefix
                if (channelId == majorMinorPrefix || !channelId.startsWith(majorMinorPrefix))
                    continue
                // For a directory named 159abcExp and prefix 159abc, the classifier is Exp.
                val channelSuffix = channelId.drop(majorMinorPrefix.length)
                VX.j.b("${strings[2]}${FileUtils.resolveChild(vsInstancesDir, channelId).path}")
                // Each of these items reuses the instance's file, version, ID and display name,
                // and differs only in its classifier.
                this.addItem(
                    ExtensionHolder.createItem(
                        jdkInfo,
                        instance.version.toString(),
                        channelSuffix,
                        instance.instanceId.toString(),
                        instance.displayName.toString()
                    )
                )
            }
        }
    }
}
