package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.Za.ZVk

object AppFileManager {
    /**
     * Removes the app's listed lines from its options file, then validates the file.
     */
    fun sync(name: InstalledTool, force: Boolean = false) {
        val appInfo = name.info.paths!!
        val file = AppPaths2.getBackupFile(name)
        val presentIds = appInfo.pluginIds
        removeLines(file, presentIds)
        validateInstall(file, appInfo.version, force)
    }

    /**
     * Rebuilds the options file: lines of the old template that the new
     * template dropped are removed and lines new to the template are added.
     */
    fun updateProperties(file: File, oldPluginIds: String, newPluginIds: String) {
        val oldText = file.readText(PlatformInfo.defaultCharset)
        val oldOptions = VmOptions.fromText(oldText)
        val oldIds = oldPluginIds.trimmedLines()

        /* read the old template properties */

        val template = VmOptions.fromText(oldPluginIds)
        val newIds = newPluginIds.trimmedLines()

        /* drop the old template lines that the new template no longer has */
        val currentOptions = oldText.lines().filterNot { line ->
            val trimmed = line.trim()
            line.isNotBlank() && trimmed in oldIds && trimmed !in newIds
        }

        /* add the template lines that are new */

        val currentOptionsFromText = VmOptions.fromList(currentOptions)
        val filteredTemplate = newIds.filter { it !in oldIds } // skip lines the old template already had
        currentOptionsFromText.merge(VmOptions.fromList(filteredTemplate))

        /* restore known heap size */

        val oldSizeText = oldOptions.maxHeapSetting
        if (oldSizeText != null && oldSizeText != (template.maxHeapSetting ?: "")) {
            currentOptionsFromText.setOption(oldSizeText)
        }

        /* restore some properties from the old file */

        val keysToRestore = listOf(AppFileManager.strings[24], AppFileManager.strings[4], AppFileManager.strings[31], AppFileManager.strings[21])

        for (key in keysToRestore) {
            val value = oldOptions.getProperty(key)
            if (value != null) currentOptionsFromText.setProperty(key, value)
        }

        /* write the new file and validate it */

        currentOptionsFromText.save(file)
        validateInstall(file, newPluginIds)
    }

    /**
     * Removes selected properties from specified options file.
     */
    fun removeLines(file: File, lines: List<String>) {
        val properties = VmOptions.fromFile(file)
        for (line in lines) {
            properties.removeOption(line)
        }
        properties.save(file)
    }

    /**
     * Creates the app's directory from a source directory if it is missing,
     * applies the result to the options file and syncs it.
     */
    fun install(name: InstalledTool, from: InstalledTool?) {
        val file = AppPaths2.getLockFileOf(name)
        if (!file.isDirectory) {
            val source = findSourceDir(name, from)
            if (source != null) {
                Files.createDirectory(file.toPath())
                FileUtils.copy(source, file)
            }
        }
        if (file.isDirectory) {
            AppPaths2.withSession(AppPaths2.getBackupFile(name), FilePathWriter(file))
        } else {
            AppPaths2.withSession(AppPaths2.getBackupFile(name), PropertyApplier)
        }
        sync(name)
    }

    /**
     * Overwrites the options file with the app's template text and syncs it.
     */
    fun updateFile(name: InstalledTool) {
        val appInfo = name.info.paths!!
        val destFile = AppPaths2.getBackupFile(name)
        val templateText = appInfo.version
        ZVk.Zd.Zd(AppFileManager.strings[36] + destFile + AppFileManager.strings[39] + AppFileManager.strings[37] + templateText + AppFileManager.strings[28])

        /* write a fresh copy of the new options file to disk */

        destFile.writeText(templateText, PlatformInfo.defaultCharset)

        sync(name)
    }

    /**
     * Checks if this looks like a viable VM options file.
     *
     * @param file The file to verify
     * @param templateText The expected properties
     * @param force Save the file even if nothing was changed
     */
    fun validateInstall(file: File, templateText: String, force: Boolean = false) {
        if (!file.exists()) {
            ZVk.Zd.Zc(AppFileManager.strings[9] + file)
            return
        } else {
            /* read the template VM options properties */
            val wantedProperties = VmOptions.fromText(templateText)
            val currentProperties = VmOptions.fromFile(file)

            /* check existing defined heap size */
            val wantedHeapOption = wantedProperties.maxHeapSetting
            val wantedHeapSizeMb = wantedProperties.maxHeapSizeMb

            if (wantedHeapOption != null && wantedHeapSizeMb != null) {
                var isValid = force
                val currentHeapSizeMb = currentProperties.maxHeapSizeMb
                if (currentHeapSizeMb == null) {
                    ZVk.Zd.Zb(AppFileManager.strings[11] + file + AppFileManager.strings[38] + wantedHeapOption)

                    currentProperties.setOption(wantedHeapOption)
                    isValid = true
                } else if (currentHeapSizeMb < wantedHeapSizeMb) {
                    ZVk.Zd.Zb("${AppFileManager.strings[3]}$currentHeapSizeMb${AppFileManager.strings[1]}$wantedHeapSizeMb${AppFileManager.strings[33]}$wantedHeapOption${AppFileManager.strings[17]}${file}")
                    currentProperties.setOption(wantedHeapOption)
                    isValid = true
                }

                val idePid = currentProperties.getProperty(AppFileManager.strings[23])
                if (idePid != AppFileManager.strings[7]) {
                    ZVk.Zd.Zd(AppFileManager.strings[13] + file)
                    currentProperties.setProperty(AppFileManager.strings[19], AppFileManager.strings[40])
                    isValid = true
                }

                /* drop path properties that point to missing files inside the config directory */

                val baseDir = AppPaths.configDir.canonicalPath
                for (key in listOf(AppFileManager.strings[10], AppFileManager.strings[26], AppFileManager.strings[18], AppFileManager.strings[8])) {
                    val value = currentProperties.getProperty(key)

                    if (value != null) {
                        val f = File(value)
                        if (f.exists()) continue
                        if (f.canonicalPath.startsWith(baseDir)) {
                            ZVk.Zd.Za("$key=${f.canonicalPath}${AppFileManager.strings[2]}")
                            currentProperties.removeProperty(key)
                            isValid = true
                        }
                    }
                }
                if (isValid) {
                    ZVk.Zd.Zd(AppFileManager.strings[6] + file)
                    /* write the new file to disk */
                    currentProperties.save(file)
                }
            } else {
                ZVk.Zd.Zc(AppFileManager.strings[34] + file)
                return
            }
        }
    }

    private fun String.trimmedLines(): List<String> =
        lines().map { it.trim() }.filter { it.isNotBlank() }

    // encrypted string table: two blobs of length-prefixed chunks, each blob with its own key
    private val strings: Array<String> by lazy {
        val table = arrayOfNulls<String>(41)
        var count = 0
        var blob = ""
        var key = 116
        var chunkLength = 20
        var start = -1
        var firstBlob = true
        while (true) {
            start++
            table[count++] = decryptString(key, blob.substring(start, start + chunkLength).toCharBuffer())
            start += chunkLength
            if (start < blob.length) {
                chunkLength = blob[start].code
            } else if (firstBlob) {
                blob = ""
                key = 126
                chunkLength = 25
                start = -1
                firstBlob = false
            } else {
                break
            }
        }
        @Suppress("UNCHECKED_CAST")
        table as Array<String>
    }

    private fun String.toCharBuffer(): CharArray {
        val buf = this.toCharArray()
        if (buf.size < 2) {
            buf[0] = (buf[0].code xor 2).toChar()
        }
        return buf
    }

    private fun decryptString(key: Int, buf: CharArray): String {
        for (i in 0..<buf.size) {
            buf[i] = (buf[i].code xor key xor when (i % 7) {
                0 -> 109
                1 -> 81
                2 -> 107
                3 -> 30
                4 -> 106
                5 -> 95
                else -> 2
            }).toChar()
        }
        return String(buf).intern()
    }

    private fun findSourceDir(name: InstalledTool, from: InstalledTool?): File? {
        val alternatives = listOfNotNull(
            from?.let { AppPaths2.getLockFileOf(it) },
            name.info.paths?.defaultDir
        )
        return alternatives.firstOrNull { it.isDirectory }?.also {
            ZVk.Zd.Zd(AppFileManager.strings[15] + it)
        }
    }
}
