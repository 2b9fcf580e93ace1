/*
 * Adds file-backed state to the installer contract. persistState asks the subclass's buildPath for
 * a target path and records it in a state file under the app's install directory. loadState reads
 * that path back once and then deletes the file. The hooks onPrepare, onMigrate, onRemove,
 * onFinish and onCancel become abstract again, so subclasses must supply them.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import java.io.File

abstract class FileBasedInstaller(private val storage: Storage) : BaseInstaller() {
    abstract override fun onPrepare(location: InstalledApp)
    abstract override fun onMigrate(target: InstalledApp, supportedApi: InstalledApp)
    abstract override fun onRemove(location: InstalledApp)
    abstract override fun onFinish(location: InstalledApp)
    abstract override fun onCancel(location: InstalledApp)

    /**
     * Uses getDefaultState as buildPath's fallback and overwrites any earlier state file.
     */
    protected fun persistState(location: InstalledApp): String {
        val target = buildPath(location, getDefaultState(location))
        val stateFile = getStateFile(File(location.installPath))
        stateFile.writeText(target)
        return target
    }

    protected fun loadState(location: InstalledApp): String {
        val stateFile = getStateFile(File(location.installPath))
        // A missing file, or one of 1024 bytes or more, yields the path rebuilt exactly as
        // persistState would build it.
        val target = if (stateFile.exists() && stateFile.length() < 1024) {
            stateFile.readText()
        } else {
            buildPath(location, getDefaultState(location))
        }
        // The file is deleted on every call, so a stored path can be consumed only once; a later
        // call rebuilds the default.
        stateFile.delete()
        return target
    }

    protected open fun getDefaultState(location: InstalledApp): String {
        return location.manifest.label
    }

    protected fun findInstalledVersion(location: InstalledApp): String {
        // orEmpty turns a null lookup result into an empty string, which callers test for with
        // isEmpty.
        return findByPath(storage.loadNode(location) as fN)?.t().orEmpty()
    }

    protected abstract fun buildPath(location: InstalledApp, cleanupTasks: String): String

    override fun cleanUp(baseDir: File) {
        // Both delete results are ignored; the sub-file is touched only when it exists.
        getStateFile(baseDir).delete()
        val filesDir = InstalledApp.getSubFile(baseDir)
        if (filesDir.exists()) {
            filesDir.delete()
        }
    }

    private fun getStateFile(baseDir: File): File {
        return File(baseDir, strings4[2])
    }

    open fun reset() {
    }

    companion object {
        private val strings4: Array<String> = decodeStrings()

        // Decodes the string table in two passes over length-prefixed chunks.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(6)
            var index = 0
            var source = ""
            var length = "".length
            var chunkLength = 11
            var position = -1
            var secondPart = false
            while (true) {
                // Starting at -1 makes the first chunk begin at index 0; on later rounds this step
                // skips the length character.
                position++
                val chunk = source.substring(position, position + chunkLength)
                result[index++] = decode(if (secondPart) 43 else 9, prepare(chunk))
                position += chunkLength
                if (position < length) {
                    // The code of the character after each chunk gives the next chunk's length.
                    chunkLength = source[position].code
                } else if (secondPart) {
                    break
                } else {
                    source = ""
                    length = "".length
                    chunkLength = 4
                    position = -1
                    secondPart = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Masks repeat every seven characters, so index 8 uses index 1's mask; each char
                // is XORed with key xor mask.
                val mask = when (i % 7) {
                    0 -> 37
                    1 -> 8
                    2 -> 111
                    3 -> 56
                    4 -> 10
                    5 -> 14
                    else -> 108
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
