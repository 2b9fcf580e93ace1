/*
 * Installs, refreshes and removes a per-product launcher script kept in one shared scripts
 * directory. Install, update and repair all run installScript. installScript skips products with
 * an empty launcher path, records the script path in the install directory's marker and deletes a
 * descriptor file. It then rewrites a file in the channel location when the shared
 * ConfigFileManager yields new content, starts a FileWarningHandler scan and writes a property map
 * to the script path. Removal reads the recorded path back and deletes that file.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

internal class ScriptInstallHandler(private val scriptsDir: String, settings: ArtifactStore) : FileBackedInstallHandler(settings) {

    init {
        // The result of mkdir is ignored and a thrown error is only logged, so construction still
        // succeeds and later writes into the directory may fail instead.
        val targetDir = File(scriptsDir)
        if (!targetDir.exists()) {
            try {
                targetDir.mkdir()
            } catch (e: Throwable) {
                W7.i.c(e)
            }
        }
    }

    override fun getName(): String {
        return strings[3]
    }

    override fun onInstall(descriptor: ProductDescriptor) {
        this.installScript(descriptor)
    }

    override fun onUpdate(descriptor: ProductDescriptor, other: ProductDescriptor) {
        this.installScript(descriptor)
    }

    override fun onRemove(descriptor: ProductDescriptor) {
        val info = descriptor.raw
        val scriptName = info.settings.launcherPath()

        // installScript writes nothing for products without a launcher path, so there is nothing
        // to delete.
        if (scriptName.isEmpty()) return

        // Uses the path recorded at install time when the marker is readable, and consumes the
        // marker.
        val target = loadContents(descriptor)
        val file = target.let(::File)

        if (file.exists()) {
            // A failed delete raises an error through ThrowHelper with the target path in the
            // message; persist runs only after a successful delete.
            if (!file.delete()) ThrowHelper.fail(strings[14] + target + '.')
            analytics.persist()
        }
    }

    public override fun onRepair(descriptor: ProductDescriptor) {
        installScript(descriptor)
    }

    /**
     * Cancelling leaves any script already written in place.
     */
    override fun onCancel(descriptor: ProductDescriptor) {}

    override fun resolvePath(descriptor: ProductDescriptor, base: String): String {
        // Builds the version suffix: one particular version string gives an empty suffix, a
        // version with a certain prefix loses its first two characters whatever that prefix's
        // length, and any other version is used whole.
        val version = if (descriptor.version == strings[24]) {
            ""
        } else if (descriptor.version.startsWith(strings[27])) {
            descriptor.version.drop(2)
        } else {
            descriptor.version
        }
        val info = descriptor.raw
        // An icon path, when present, replaces base as the file name stem; absolutePath makes the
        // marker always hold an absolute path under scriptsDir.
        return File(scriptsDir, (info.icon?.path ?: base) + version + strings[19]).absolutePath
    }

    private fun installScript(descriptor: ProductDescriptor) {
        val info = descriptor.raw
        val name = info.settings.launcherPath()

        if (name.isEmpty()) return

        // Recording the path first lets a later onRemove find this script even if the inputs to
        // resolvePath change.
        val targetPath = this.writeContents(descriptor)
        val descriptorFile = File(descriptor.installPath, strings[22])
        if (descriptorFile.exists()) descriptorFile.delete()

        val parent = File(descriptor.toChannelLocation().canonicalPath, strings[7])
        // A null from decodeIfChanged skips the write, so the file is rewritten only when new
        // content comes back.
        analytics.decodeIfChanged(info, parent)?.let { content ->
            parent.writeBytes(content)
        }

        val toolPath = resolveInside(File(descriptor.installPath), name)
        // With no stored version, the name label is used instead, followed by a space and the
        // short version label unless the version equals one particular string.
        val installedVersion = getInstalledVersion(descriptor).ifEmpty {
            info.nameLabel + if (descriptor.version != strings[26]) " ${info.versionInfo.shortLabel()}" else ""
        }
        val image = info.icon?.path ?: strings[16]

        // The scan is handed off before the properties are written to the same path.
        launchTask(targetPath, image)

        // Four values come from the descriptor and its settings; the rest pair fixed table
        // entries. The tool path is wrapped in a leading quote and followed by a table entry.
        val properties = mapOf(
            strings[9] to installedVersion,
            strings[13] to parent.absolutePath,
            strings[12] to image,
            strings[25] to info.vendorLabel,
            strings[28] to "\"" + toolPath.absolutePath + strings[5],
            strings[6] to strings[20],
            strings[29] to strings[23],
            strings[0] to strings[21],
            strings[15] to strings[1]
        )

        analytics.writeProperties(targetPath, properties)
    }

    private fun launchTask(path: String, icon: String) {
        // Wraps the script path and icon in a FileWarningHandler and passes it to the shared
        // walker of ExecutableScanner.
        val handler = FileWarningHandler(path, icon)
        val walker = ExecutableScanner.Companion.walker
        walker.execute(task = handler)
    }

    companion object {

        @JvmField
        val analytics = ConfigFileManager()

        private val strings: Array<String>

        init {
            // Decodes the string table from two encoded segments.
            val decoded = arrayOfNulls<String>(30)
            var index = 0
            var source = ""
            var sourceLength = "".length
            // The string table holds 30 entries, read with key 110 and then key 54.
            var segmentLength = 10
            var position = -1
            outer@ while (true) {
                var key = 110
                position++
                var segment = source.substring(position, position + segmentLength)
                var secondPass = false
                while (true) {
                    val value = decode(key, prepare(segment))
                    if (secondPass) {
                        decoded[index++] = value
                        position += segmentLength
                        if (position < sourceLength) {
                            segmentLength = source[position].code
                        } else {
                            break@outer
                        }
                    } else {
                        decoded[index++] = value
                        position += segmentLength
                        if (position < sourceLength) {
                            segmentLength = source[position].code
                            continue@outer
                        }
                        source = ""
                        sourceLength = "".length
                        segmentLength = 4
                        position = -1
                    }
                    key = 54
                    position++
                    segment = source.substring(position, position + segmentLength)
                    secondPass = true
                }
            }
            strings = decoded as Array<String>
        }

        /**
         * One-character segments get an extra XOR with 0x20 before decode.
         */
        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x20).toChar()
            }
            return chars
        }

        /**
         * For key 110 the first character is XORed with 110 xor 97 = 15; the mask repeats every
         * seven positions.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 97
                    1 -> 78
                    2 -> 39
                    3 -> 40
                    4 -> 82
                    5 -> 25
                    else -> 32
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
