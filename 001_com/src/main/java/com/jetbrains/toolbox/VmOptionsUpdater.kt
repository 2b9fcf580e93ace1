/*
 * Keeps an installed tool's vmoptions file in line with its product descriptor and proxy state.
 * copyItemFiles seeds the tool's lock directory from an earlier install when needed, points the
 * backup file at it, and then calls refreshItem. refreshItem, which rewriteVmoptions also ends
 * with, runs three steps in order: removeIncompatibleOptions, applyItemOptions and fixVmoptions.
 * mergeVmoptions is a separate entry point that combines user edits with a new default file and
 * also ends in fixVmoptions. Every step reads the file from disk, edits it through OptionsFile and
 * writes it back, so each step sees the previous step's saved result.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.StateTracker
import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

class VmOptionsUpdater {
    /**
     * Instances are obtained through the companion's instance getter.
     */
    private constructor()

    /**
     * Sets up the lock directory, configures the backup file with either PathPropertySetter or
     * SystemPropertyRemover depending on whether that directory exists, and then refreshes the
     * vmoptions.
     */
    fun copyItemFiles(item: InstalledTool, previous: InstalledTool?, proxy: StateTracker) {
        val lockFile = FileUtils.lockFile(item)
        // Data is copied only when the directory is absent, so an existing directory is never
        // overwritten.
        if (!lockFile.isDirectory) {
            val latestDirectoryWithData = pickExistingDirectory(item, previous)
            if (latestDirectoryWithData != null) {
                Files.createDirectory(lockFile.toPath())
                FileCopier.copyRecursive(latestDirectoryWithData, lockFile)
            }
        }

        // This is checked again because no candidate source may have existed, in which case
        // nothing was created.
        if (lockFile.isDirectory) {
            FileUtils.useLock(FileUtils.backupFile(item), PathPropertySetter(lockFile))
        } else {
            FileUtils.useLock(FileUtils.backupFile(item), SystemPropertyRemover.Companion.instance)
        }

        refreshItem(item, proxy)
    }

    private fun pickExistingDirectory(item: InstalledTool, previous: InstalledTool?): File? {
        // The previous install's lock directory is tried before the descriptor's log directory,
        // and null candidates are dropped; the first one that is an existing directory wins.
        val possiblePaths = listOfNotNull(previous?.let { FileUtils.lockFile(it) }, item.settings.productDescriptor?.logDirectory)
        val chosen = possiblePaths.firstOrNull { it.isDirectory }
        if (chosen != null) {
            Logger.info("${strings[29]}$chosen")
        }
        return chosen
    }

    /**
     * This is a three-way merge. For example, with previous default lines {A, B}, next default
     * lines {A, C} and installed lines {A, B, D}: B is dropped because it was in the previous
     * default but not in the next one, A and D are kept, and C is added as new, giving A, D, C.
     */
    fun mergeVmoptions(vmoptionsPath: File, previousVmoptionsContent: String, nextVmoptionsContent: String) {
        val existingVmoptions = vmoptionsPath.readText(Settings.Companion.instance.charset)
        val existingVmoptionsFile = OptionsFile.parser.parseText(existingVmoptions)
        val previousTrimmed = previousVmoptionsContent.lines().map { it.trim() }
        val previous = previousTrimmed.filterNot { it.isBlank() }
        val defaultPrevious = OptionsFile.parser.parseText(previousVmoptionsContent)
        val nextTrimmed = nextVmoptionsContent.lines().map { it.trim() }
        val next = nextTrimmed.filterNot { it.isBlank() }
        // Lines are compared trimmed, so a difference only in indentation still counts as a match.
        val existingLines = existingVmoptions.lines().filterNot {
            if (it.isBlank()) {
                true
            } else {
                val isInPrevious = it.trim() in previous
                val isInNext = it.trim() in next
                isInPrevious && !isInNext
            }
        }
        // the installed lines without blank lines and without lines that were in the previous default file but are not in the next one
        val merged = OptionsFile.parser.parseLines(existingLines)

        // lines that are new in the next default file are added
        val lastLines = next.filterNot { it.trim() in previous }
        // Only lines absent from the previous default are added, so a default line the user
        // deleted stays deleted.
        merged.merge(OptionsFile.parser.parseLines(lastLines))

        // the installed file's marker line is kept when it differs from the one of the previous default file
        val existingVmoptionsFileMarkerLine = existingVmoptionsFile.headerValue
        if (existingVmoptionsFileMarkerLine != null && existingVmoptionsFileMarkerLine != (defaultPrevious.headerValue ?: "")) {
            merged.setMarkerLine(existingVmoptionsFileMarkerLine)
        }

        // these properties are carried over from the installed vmoptions file
        listOf(
            strings[10],
            strings[8],
            strings[14],
            strings[32]
        ).forEach { propertyName ->
            existingVmoptionsFile.getProperty(propertyName)?.let { v -> merged.setProperty(propertyName, v) }
        }

        // The file must be saved before fixVmoptions, because fixVmoptions parses the file from
        // disk rather than using merged.
        merged.saveToFile(vmoptionsPath)
        fixVmoptions(vmoptionsPath, nextVmoptionsContent)
    }

    /**
     * Each entry acts as a prefix, so one entry can remove several option lines.
     */
    fun removeIncompatibleOptions(vmoptionsPath: File, incompatibleOptions: List<String>) {
        val file = OptionsFile.parser.parseFile(vmoptionsPath)
        for (incompatibleOption in incompatibleOptions) {
            file.removeByPrefix(incompatibleOption)
        }
        file.saveToFile(vmoptionsPath)
    }

    /**
     * Fixes common vmoptions issues. See `fixVmoptions()` for details.
     */
    fun refreshItem(item: InstalledTool, proxy: StateTracker, force: Boolean = false) {
        // This throws when there is no descriptor, whereas applyItemOptions silently returns in
        // that case.
        val descriptor = item.settings.productDescriptor!!
        val file = FileUtils.backupFile(item)
        // Incompatible options are removed before the proxy options are applied, so a proxy-added
        // option is not stripped by an incompatible prefix.
        removeIncompatibleOptions(file, descriptor.incompatibleVmOptions)
        applyItemOptions(item, proxy)
        // The force flag only makes fixVmoptions save even when it found nothing to change.
        fixVmoptions(file, descriptor.vmOptionsContent, force)
    }

    fun applyItemOptions(item: InstalledTool, proxy: StateTracker) {
        item.settings.productDescriptor ?: return
        val file = FileUtils.backupFile(item)
        val vmoptions = OptionsFile.parser.parseFile(file)
        applyProxyOptions(vmoptions, proxy, item)
        vmoptions.saveToFile(file)
    }

    private fun applyProxyOptions(
        vmoptions: OptionsFile,
        proxy: StateTracker,
        item: InstalledTool
    ) {
        // When there is no handle for the item, the options are left unchanged.
        val proxyItemState = proxy.getHandle(item)
        if (proxyItemState != null) {
            val info = proxyItemState.info
            // Removals run before additions, so an added option that starts with a removed prefix
            // survives.
            for (removed in info.removedOptions) {
                vmoptions.removeByPrefix(removed)
            }

            for (added in info.addedOptions) {
                // Each added option has its placeholder substring replaced by the handle's name
                // before it is inserted.
                vmoptions.addOption(added.replace(strings[22], proxyItemState.name))
            }
        }
    }

    /**
     * Fixes common vmoptions issues, including:
     * - Restoring the installation marker line when the size setting is missing or below the default one.
     * - Setting a required property.
     * - Removing entries that point to missing files in the temp directory.
     */
    private fun fixVmoptions(vmoptionsPath: File, defaultVmoptionsContent: String, force: Boolean = false) {
        // A missing file is only logged, and nothing is created.
        if (!vmoptionsPath.exists()) {
            Logger.c("${strings[24]}$vmoptionsPath")
            return
        }

        val defaultVmoptionsFile = OptionsFile.parser.parseText(defaultVmoptionsContent)
        val currentVmoptionsFile = OptionsFile.parser.parseFile(vmoptionsPath)
        val installationMarkerLine = defaultVmoptionsFile.headerValue
        val desiredSize = defaultVmoptionsFile.sizeInMb
        // Without both a header and a size in the default content there is no reference to compare
        // against, so the file is left untouched.
        if (installationMarkerLine != null && desiredSize != null) {
            // Starting from force means that forced calls rewrite the file even when no fix
            // applies.
            var needsSave = force
            val currentSize = currentVmoptionsFile.sizeInMb
            if (currentSize == null) {
                Logger.b("${strings[19]}$vmoptionsPath${strings[5]}$installationMarkerLine")
                currentVmoptionsFile.setMarkerLine(installationMarkerLine)
                needsSave = true
            } else if (currentSize < desiredSize) {
                Logger.b("${strings[27]}$currentSize${strings[7]}$desiredSize${strings[26]}$installationMarkerLine${strings[6]}$vmoptionsPath")
                currentVmoptionsFile.setMarkerLine(installationMarkerLine)
                needsSave = true
            }

            // The property that is checked and the property that is set are looked up by different
            // table indexes.
            if (currentVmoptionsFile.getProperty(strings[38]) != strings[20]) {
                Logger.info("${strings[39]}$vmoptionsPath")
                currentVmoptionsFile.setProperty(strings[0], strings[2])
                needsSave = true
            }

            // Canonical paths are used on both sides, so symlinks and relative segments do not
            // defeat the prefix test.
            val toolboxPath = InstallPaths.tempDir.canonicalPath
            listOf(
                strings[21],
                strings[23],
                strings[11],
                strings[9]
            ).forEach {
                val value = currentVmoptionsFile.getProperty(it)

                if (value != null) {
                    val file = File(value)
                    // A property is removed only when its file is missing and it resolves under
                    // the temp directory; missing paths elsewhere are kept.
                    if (!file.exists()) {
                        val canonicalPath = file.canonicalPath
                        if (canonicalPath.startsWith(toolboxPath)) {
                            Logger.a("$it=${file.canonicalPath}${strings[34]}")
                            currentVmoptionsFile.removeProperty(it)
                            needsSave = true
                        }
                    }
                }
            }

            // The file is written only when at least one fix applied or force was set.
            if (needsSave) {
                Logger.info("${strings[4]}$vmoptionsPath")
                currentVmoptionsFile.saveToFile(vmoptionsPath)
            }
        } else {
            Logger.c("${strings[31]}$vmoptionsPath")
        }
    }

    /**
     * Discards the user's edits by overwriting the backup file with the descriptor's default
     * content, then reapplies the incompatible-option removal, proxy options and fixes through
     * refreshItem.
     */
    fun rewriteVmoptions(item: InstalledTool, proxy: StateTracker) {
        val descriptor = item.settings.productDescriptor!!
        val file = FileUtils.backupFile(item)
        val default = descriptor.vmOptionsContent
        Logger.info("${strings[17]}$file${strings[35]}${strings[41]}$default${strings[18]}")

        file.writeText(default, Settings.Companion.instance.charset)
        refreshItem(item, proxy)
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        /**
         * Constructs and returns a new instance of VmOptionsUpdater.
         */
        val instance: VmOptionsUpdater
            get() = VmOptionsUpdater()

        private val strings: Array<String>

        // The string table is stored as two encoded blobs of length-prefixed chunks.
        init {
            // The table is filled in order from two blobs, and entries are referred to by index
            // throughout the class.
            val table = arrayOfNulls<String>(42)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            var chunkLength = 0x16
            var offset = -1
            var key = 92
            var secondBlob = false
            // Each pass decodes one chunk and then reads the next chunk's length from the
            // character that follows it; when the first blob is exhausted, the walk restarts on
            // the second blob with its own key and initial length.
            while (true) {
                offset++
                val chunk = blob.substring(offset, offset + chunkLength)
                table[count++] = decode(key, toChars(chunk))
                offset += chunkLength
                if (offset < blobLength) {
                    chunkLength = blob[offset].code
                    continue
                }
                if (secondBlob) {
                    break
                }
                blob = ""
                blobLength = blob.length
                chunkLength = 4
                offset = -1
                key = 117
                secondBlob = true
            }
            strings = table as Array<String>
        }

        /**
         * The 0x40 flip applies only to a one-character chunk.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x40).toChar()
            }
            return chars
        }

        /**
         * The mask cycles with a period of 7, and each character is XORed with key xor mask, so
         * applying the same key twice returns the input; results are interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 99
                    1 -> 34
                    2 -> 94
                    3 -> 101
                    4 -> 17
                    5 -> 59
                    else -> 64
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
