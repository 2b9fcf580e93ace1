/*
 * Extends the base handler for products whose install leaves a small marker file in the install
 * directory, recording a path that the subclass computes. writeContents computes that path through
 * resolvePath and writes it to the marker. loadContents later reads it back, or recomputes it, and
 * deletes the marker either way. getInstalledVersion pulls a value out of the JSON the
 * ArtifactStore loads for a descriptor. cleanup removes the marker and the descriptor's version
 * file from a root directory.
 */
package com.jetbrains.toolbox

import java.io.File

internal abstract class FileBackedInstallHandler(private val store: ArtifactStore) : BaseInstallHandler() {

    /**
     * These hooks are declared abstract again, so concrete subclasses can no longer inherit the
     * base no-op; onPause alone keeps it.
     */
    override abstract fun onInstall(descriptor: ProductDescriptor)

    override abstract fun onUpdate(descriptor: ProductDescriptor, other: ProductDescriptor)

    override abstract fun onCancel(descriptor: ProductDescriptor)

    override abstract fun onRemove(descriptor: ProductDescriptor)

    override abstract fun onRepair(descriptor: ProductDescriptor)

    /**
     * Supplies the base argument of resolvePath for both writeContents and loadContents, so an
     * override changes the written path and the fallback alike.
     */
    protected open fun getVersionLabel(descriptor: ProductDescriptor): String {
        return descriptor.raw.nameLabel
    }

    protected abstract fun resolvePath(descriptor: ProductDescriptor, base: String): String

    /**
     * Stores the path as computed now, so a later loadContents still finds it even if the
     * descriptor's label or version has changed since. The returned string is exactly what was
     * written.
     */
    protected fun writeContents(descriptor: ProductDescriptor): String {
        val content = resolvePath(descriptor, getVersionLabel(descriptor))
        File(descriptor.installPath).getMarkerFile().writeText(content)
        return content
    }

    protected fun loadContents(descriptor: ProductDescriptor): String {
        val marker = File(descriptor.installPath).getMarkerFile()
        // The marker is read only when it exists and is under 1024 bytes; otherwise the path is
        // recomputed from the current descriptor.
        val result = if (marker.exists() && marker.length() < 1024) marker.readText() else resolvePath(descriptor, getVersionLabel(descriptor))
        // Deleting the marker means that a second call for the same directory recomputes the path
        // instead of reading it.
        marker.delete()
        return result
    }

    protected fun getInstalledVersion(descriptor: ProductDescriptor): String {
        val json = store.load(descriptor)
        // A null from the path lookup becomes an empty string, which ScriptInstallHandler treats
        // as having no stored version.
        return JsonHelper.getPath(json)?.t() ?: ""
    }

    /**
     * The marker is deleted without checking, because File.delete only returns false if the file
     * is absent; the version file is checked first.
     */
    override fun cleanup(rootDir: File) {
        rootDir.getMarkerFile().delete()
        val versionFile = ProductDescriptor.Companion.versionFile(rootDir)
        if (versionFile.exists()) versionFile.delete()
    }

    /**
     * The marker's name comes from the first entry of this class's string table and is the same
     * for every directory.
     */
    private fun File.getMarkerFile(): File {
        return File(this, strings[0])
    }

    open fun reset() {
    }

    companion object {

        private val strings: Array<String>

        init {
            // Decodes the string table from two encoded segments.
            val decoded = arrayOfNulls<String>(6)
            var index = 0
            var source = ""
            var sourceLength = "".length
            var segmentLength = 8
            var position = -1
            outer@ while (true) {
                var key = 114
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
                        segmentLength = 11
                        position = -1
                    }
                    key = 116
                    position++
                    segment = source.substring(position, position + segmentLength)
                    secondPass = true
                }
            }
            strings = decoded as Array<String>
        }

        /**
         * As in the base class, only one-character segments get an extra XOR, here with 0x28.
         */
        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x28).toChar()
            }
            return chars
        }

        /**
         * Same scheme as the base class but with its own masks and keys; for key 114 the first
         * character is XORed with 114 xor 40 = 90.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 40
                    1 -> 116
                    2 -> 124
                    3 -> 60
                    4 -> 37
                    5 -> 109
                    else -> 40
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
