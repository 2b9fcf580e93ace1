/*
 * Installs or updates an IDE entry and keeps its properties file in step. installUpdate seeds a
 * sibling directory by copying from an earlier install or the package cache, runs a ToolboxPaths
 * session over the backup file, then calls applySettings, which strips listed keys and hands off
 * to migrateConfig. migrateConfig raises the heap setting when needed, drops path properties that
 * point at missing locations under the home directory, and saves only when something changed.
 * mergeProperties and writeInstallMarker are other entry points that also end in migrateConfig.
 * Log text comes from a string table built once in the companion object.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.a.W7

internal class AppInstallUpdater private constructor() {

    fun installUpdate(newIde: Guard, existingIde: Guard?) {
        var ingFile = ToolboxPaths.getPublicSiblingFile(newIde)

        // If the sibling directory doesn't exist, try to seed it from an existing directory.
        if (!ingFile.isDirectory) {
            val source = findExistingDirectory(newIde, existingIde)
            // If a directory was found use it to seed the sibling directory.
            if (source != null) {
                // Create sibling directory, throws if fails.
                Files.createDirectory(ingFile.toPath())
                // Copy contents from existing directory.
                FileCopier.copyRecursively(source, ingFile)
            }
        }

        // Checked again because seeding may have created the directory; if no source was found it
        // is still absent and the no-op handler is used.
        if (ingFile.isDirectory) {
            // If the sibling directory exists, use it.
            ToolboxPaths.withSession(ToolboxPaths.getBackupFile(newIde), FileChildrenHandler(ingFile))
        } else {
            ToolboxPaths.withSession(ToolboxPaths.getBackupFile(newIde), NoopAction)
        }

        // Runs with isUpdate left false, so the file is rewritten only if migrateConfig finds
        // something to change.
        applySettings(newIde)
    }

    private fun findExistingDirectory(newIde: Guard, existingIde: Guard?): File? {
        // Candidates are tried in order: the existing IDE's sibling first, then the new package's
        // cache directory; nulls are dropped, so with neither present the result is null.
        var file = listOfNotNull(
            existingIde?.let { ToolboxPaths.getPublicSiblingFile(it) },
            newIde.raw.appPackage?.cacheDir).firstOrNull { candidate: File -> candidate.isDirectory }

        if (file != null) {
            W7.i.b("${strings[36]}${file}")
        }
        return file
    }

    fun mergeProperties(file: File, incoming: String, toDelete: String) {
        val existing1 = file.readText(FileEncoding.DEFAULT.charset())
        val existing = PropertiesFile.parser.parse(existing1)
        val incomingKeys = incoming.lines().map { t -> t.trim() }.filter { element -> element.isNotBlank() }
        val keysToDelete = toDelete.lines().map { t -> t.trim() }.filter { element -> element.isNotBlank() }

        val incomingParsed = PropertiesFile.parser.parse(incoming)

        // Keys named for deletion that the incoming text does not also list; they are appended to
        // the rebuilt file below.
        val basicKeys = keysToDelete.filter { element -> element !in incomingKeys }

        // Drop existing lines that are listed in the incoming text but not in the text to delete.
        val lines = existing1.lines().filter { l -> !(l.isNotBlank() && l.trim() in incomingKeys && l.trim() !in keysToDelete) }
        val restoredFile = PropertiesFile.parser.fromList(lines)
        restoredFile.mergeFrom(PropertiesFile.parser.fromList(basicKeys))
        // Keeps the user's heap value when it differs from the incoming one; if incoming has none,
        // orEmpty compares against an empty string, so any non-empty existing value is kept.
        existing.maxHeapSetting?.let {
            if (it != incomingParsed.maxHeapSetting.orEmpty()) {
                restoredFile.setMaxHeap(it)
            } }

        // These four properties are copied from the old file so the rebuilt one keeps their
        // values.
        listOf(
            strings[29],
            strings[7],
            strings[23],
            strings[11]
        ).forEach {
            existing.getProperty(it)?.let { it1 -> restoredFile.setProperty(it, it1) }
        }

        restoredFile.save(file)

        // Runs the heap and path migration on the file just saved, with toDelete as the text that
        // is parsed.
        migrateConfig(file, toDelete)

    }

    fun removePropertyKeys(propertiesFile: File, list: List<String>) {
        // Loads and saves even when the list is empty.
        val pf = PropertiesFile.parser.load(propertiesFile)
        for (flag in list) {
            pf.removeMatching(flag)
        }
        pf.save(propertiesFile)
    }


    fun applySettings(guard: Guard, isUpdate: Boolean = false) {
        val appPackage = guard.raw.appPackage!!
        val propertiesFile = ToolboxPaths.getBackupFile(guard)
        removePropertyKeys(propertiesFile, appPackage.names)
        migrateConfig(propertiesFile, appPackage.title, isUpdate)
    }

    /**
     * The productId argument is parsed as properties text and supplies the incoming heap setting.
     */
    fun migrateConfig(propertiesFile: File, productId: String, isUpdate: Boolean = false) {
        if (!propertiesFile.exists()) {
            W7.i.d("${strings[18]}$propertiesFile")
            return
        }

        val incoming = PropertiesFile.parser.parse(productId)
        val target = PropertiesFile.parser.load(propertiesFile)
        var needToWrite = isUpdate
        val maxHeapSetting = incoming.maxHeapSetting
        val incomingMaxHeap = incoming.maxHeapMb
        // Without an incoming heap value the method returns before any write, even when isUpdate
        // is true, so the path cleanup below is skipped too.
        if (maxHeapSetting == null || incomingMaxHeap == null) {
            W7.i.d("${strings[15]}$propertiesFile")
            return
        } else {

            val installedMaxHeap = target.maxHeapMb
            if (installedMaxHeap == null) {
                W7.i.c("${strings[26]}$propertiesFile${strings[8]}$maxHeapSetting")
                target.setMaxHeap(maxHeapSetting)
                needToWrite = true
            } else if (installedMaxHeap < incomingMaxHeap) {
                W7.i.c("${strings[39]}$installedMaxHeap${strings[9]}$incomingMaxHeap${strings[0]}$maxHeapSetting${strings[19]}$propertiesFile")
                target.setMaxHeap(maxHeapSetting)
                needToWrite = true
            }
        }

        val propertyValue = target.getProperty(strings[30])
        if (propertyValue != strings[21]) {
            W7.i.b("${strings[4]}$propertiesFile")
            target.setProperty(strings[22], strings[14])
            needToWrite = true
        }

        val homePath = AppPaths.homeDir.canonicalPath
        listOf(
            strings[33],
            strings[25],
            strings[2],
            strings[40]
        ).forEach {

            val property = target.getProperty(it)
            if (property != null) {
                val getLowerPath = File(property)
                // A property is removed only when its path is missing and its canonical form lies
                // under the home directory; canonicalPath may throw an IOException, and relative
                // paths resolve against the working directory.
                if (!getLowerPath.exists() && getLowerPath.canonicalPath.startsWith(homePath)) {
                    W7.i.a("$it=${getLowerPath.canonicalPath}${strings[27]}")
                    target.removeFlag(it)
                    needToWrite = true
                }
            }
        }

        if (needToWrite) {
            W7.i.b("${strings[1]}$propertiesFile")
            target.save(propertiesFile)
        }
    }

    fun writeInstallMarker(guard: Guard) {
        val appPackage = guard.raw.appPackage!!
        val backup = ToolboxPaths.getBackupFile(guard)
        val marker = appPackage.title
        W7.i.b("${strings[35]}$backup${strings[34]}${strings[20]}$marker${strings[31]}")
        // The marker must be written first: applySettings reloads this file, and migrateConfig
        // returns early when it does not exist.
        backup.writeText(marker, FileEncoding.DEFAULT.charset())
        applySettings(guard)
    }

    private companion object {
        // Encoded string table, decoded once when the class is loaded.
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = arrayOfNulls<String>(41).also { table ->
            val next = unpack("", 30, 90, table, 0)
            unpack("", 35, 34, table, next)
        } as Array<String>

        // Splits a blob into chunks, each preceded by its length, and decodes them into the table.
        private fun unpack(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var offset = 0
            while (true) {
                table[index++] = decode(key, flip(blob.substring(offset, offset + length)))
                offset += length
                if (offset >= blob.length) {
                    return index
                }
                length = blob[offset].toInt()
                offset++
            }
        }

        private fun flip(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x57).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key XOR a mask that cycles through seven values by index; the
         * result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 42
                    1 -> 73
                    2 -> 62
                    3 -> 72
                    4 -> 48
                    5 -> 102
                    else -> 87
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
