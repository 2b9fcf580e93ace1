/*
 * Keeps shortcut entries for an installed product in step with its install state, using
 * FileContentUtils to create, read and delete them. Install, update and repair all go through
 * purgeStaleFiles. It writes the product's contents and records a shortcut for the written path.
 * It then walks the log directory and a config subdirectory and re-records each shortcut whose
 * target starts with the product's channel location path. Removal and repair delete the shortcut
 * at the path loaded from the base handler, and reset sweeps the bin directory for shortcuts whose
 * targets have gone. Names, suffixes and log messages are read from the strings7 table, built once
 * with the companion object.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class CacheCleaner(
    private val subDirectory: String,
    store: ArtifactStore
) : FileBackedInstallHandler(store) {
    override fun getName(): String = strings7[13]

    override fun onInstall(descriptor: ProductDescriptor) = purgeStaleFiles(descriptor)

    override fun onUpdate(descriptor: ProductDescriptor, other: ProductDescriptor) = purgeStaleFiles(descriptor)

    override fun onCancel(descriptor: ProductDescriptor) = Unit

    override fun onRemove(descriptor: ProductDescriptor) {
        // purgeStaleFiles also returns early on an empty shortcut name, so no shortcut was created
        // and there is nothing to delete.
        if (descriptor.raw.settings.shortcutName.isEmpty()) return
        saveValue(descriptor, loadContents(descriptor))
    }

    override fun onRepair(descriptor: ProductDescriptor) {
        val s = loadContents(descriptor)
        // The old shortcut is deleted only when the path loaded from the base handler differs from
        // the one resolvePath gives for the current version label. purgeStaleFiles then writes and
        // records it again.
        if (resolvePath(descriptor, getVersionLabel(descriptor)) != s) {
            saveValue(descriptor, s)
        }
        purgeStaleFiles(descriptor)
    }

    override fun resolvePath(descriptor: ProductDescriptor, path: String): String {
        val strings = strings7
        var s: String
        // A non-empty installed version, made safe as a file name, is used as is. Otherwise the
        // given path is used, with the display name appended unless the version equals table entry
        // 1.
        val s2 = getInstalledVersion(descriptor).sanitizeFileName()
        if (s2.isEmpty()) {
            s = path
            val s1 = descriptor.raw
            if (descriptor.version != strings[1]) {
                s += " ${s1.versionInfo.displayName}"
            }
        } else {
            s = s2
        }

        // Example: subDirectory "Tools" and s "Foo 2" give "Tools\Foo 2"; an empty subDirectory
        // returns s unchanged. The separator is a fixed backslash.
        return if (subDirectory.isEmpty()) s else "${subDirectory}\\$s"
    }

    private fun recordEntry(descriptor: ProductDescriptor, path: String) {
        // Nothing is recorded on platforms other than Windows.
        if (!PlatformInfo.isWindows) return
        val category = getCategory(descriptor)
        val cached = getInstalledVersion(descriptor)
        // A product whose raw descriptor has no icon makes getCategory return null and gets no
        // shortcut.
        if (category != null) {
            // Table suffix 2 is appended unless the path already ends in entry 5. The shortcut
            // target is the installed version when known, otherwise the raw payload.
            val fullPath = if (path.endsWith(strings7[5])) path else "$path${strings7[2]}"
            FileContentUtils.instance.createShortcut(
                fullPath,
                if (cached.isEmpty()) descriptor.raw.payload else cached,
                category
            )
        }
    }

    private fun saveValue(descriptor: ProductDescriptor, path: String) {
        // Deletes rather than saves. Suffix 2 is appended if missing, so the name matches what
        // recordEntry writes with that suffix.
        val fullPath = if (path.endsWith(strings7[2])) path else "$path${strings7[2]}"
        FileContentUtils.instance.deleteShortcut(fullPath)
    }

    private fun purgeStaleFiles(descriptor: ProductDescriptor) {
        val cachedInts = ProductDescriptor.getCachedInts()
        if (descriptor.raw.settings.shortcutName.isEmpty()) return
        // The path returned by writeContents is recorded before any existing shortcuts are
        // scanned.
        val written = writeContents(descriptor)
        recordEntry(descriptor, written)
        // The channel location path is used as a prefix: any shortcut whose target starts with it
        // is treated as this product's.
        val category = descriptor.toChannelLocation().path
        W7.i.a(strings7[16] + category)

        for (dir in listOf(AppPaths.getLogDir(), resolveChild(AppPaths.getConfigDir(), strings7[11]))) {
            if (dir.exists()) {
                // A null result from listFiles is treated as an empty directory; FileTypeFilter
                // limits which files are read.
                for (f in dir.listFiles(FileTypeFilter) ?: emptyArray()) {
                    val link = FileContentUtils.instance.readShortcut(f)
                    // Files that readShortcut can't read give null and are skipped. Matches are
                    // recorded again at their own absolute path.
                    if (link != null && link.target.startsWith(category)) {
                        W7.i.a(strings7[0] + f.absolutePath)
                        recordEntry(descriptor, f.absolutePath)
                    }
                    if (cachedInts == null) break
                }
            }
            if (cachedInts == null) break
        }
    }

    override fun reset() {
        val cachedInts = ProductDescriptor.getCachedInts()
        // The sweep covers the subDirectory under the bin directory when one is set, otherwise the
        // bin directory itself.
        val d =
            if (subDirectory.isNotEmpty()) {
                resolveChild(AppPaths.getBinDir(), subDirectory)
            } else {
                AppPaths.getBinDir()
            }
        W7.i.b(strings7[14] + d)
        val listFiles = d.listFiles() ?: emptyArray()
        for (file in listFiles) {
            // Files that aren't shortcuts give null and are left in place.
            val link = FileContentUtils.instance.readShortcut(file)
            // Remove shortcuts whose target no longer exists
            if (link != null && !File(link.target).exists()) {
                W7.i.a(strings7[6] + file)
                file.delete()
            }
            if (cachedInts == null) {
                return
            }
        }
    }

    companion object {
        /**
         * Built on first use of the companion; every strings7[n] lookup in the class reads this
         * array.
         */
        private val strings7 = decodeStrings()

        /**
         * Null when the raw descriptor has no icon, which turns recordEntry into a no-op.
         */
        fun getCategory(descriptor: ProductDescriptor): String? = descriptor.raw.getIcon()?.toString()

        // Decodes the obfuscated string table
        private fun decodeStrings(): Array<String> {
            // Fills 18 slots in order. Each chunk's length comes from the character just before
            // it, and each pass uses its own decode key.
            val array = Array(18) { "" }
            var index = 0
            var source = ""
            var z: Int = source.length
            var c1 = '\u0012'
            var num4 = -1
            var chunk: String
            var decoded: String
            var decodeKey: Int

            outer@ while (true) {
                decodeKey = 8
                num4++
                chunk = source.substring(num4, num4 + c1.code)
                var num3 = -1
                while (true) {
                    decoded = xorDecode(decodeKey, toXorArray(chunk))
                    when (num3) {
                        0 -> {
                            array[index++] = decoded

                            num4 += c1.code
                            if (num4 < z) {
                                c1 = source[num4]
                            } else {
                                return array
                            }
                        }
                        else -> {
                            array[index++] = decoded
                            num4 += c1.code
                            if (num4 < z) {
                                c1 = source[num4]
                                continue@outer
                            }
                            source = ""
                            z = source.length
                            c1 = '+'
                            num4 = -1
                        }
                    }
                    decodeKey = 67
                    num4++
                    chunk = source.substring(num4, num4 + c1.code)
                    num3 = 0
                }
            }
        }

        private fun toXorArray(s: String): CharArray {
            val xorArray = s.toCharArray()
            // A single-character chunk gets an extra XOR with 61 before xorDecode runs.
            if (xorArray.size < 2) {
                xorArray[0] = xorArray[0].code.xor(61).toChar()
            }
            return xorArray
        }

        private fun xorDecode(decodeKey: Int, xorArray: CharArray): String {
            for (i in xorArray.indices) {
                // Each character's mask is decodeKey XORed with a value that repeats every 7
                // positions, so positions 0 and 7 share one mask.
                val xorBy = when (i % 7) {
                    0 -> 31
                    1 -> 11
                    2 -> 104
                    3 -> 25
                    4 -> 22
                    5 -> 8
                    else -> 61
                }
                xorArray[i] = (xorArray[i].code xor (decodeKey xor xorBy)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(xorArray).intern()
        }
    }
}
