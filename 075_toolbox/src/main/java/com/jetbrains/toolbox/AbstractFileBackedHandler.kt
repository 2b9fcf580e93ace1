/*
 * Keeps a path computed by the subclass's buildPath in a marker file inside an app's install
 * directory, so that a later hook can read the same path back. storeResult writes that path.
 * readCachedOrCompute returns it, or recomputes it when no usable marker exists, and then deletes
 * the marker, so a stored value is read at most once. onFileReady removes the marker and the app's
 * archive file. The marker's name comes from a companion table that is filled when the class is
 * initialised.
 */
package com.jetbrains.toolbox

import java.io.File

abstract class AbstractFileBackedHandler(private val registry: Listener) : AbstractPluginHooks() {

    override abstract fun onStart(app: AppItem)
    override abstract fun onUpdate(install: AppItem, upgrade: AppItem)
    override abstract fun onStop(instance: AppItem)
    override abstract fun onUninstall(extension: AppItem)
    override abstract fun onCancel(base: AppItem)

    /**
     * Any earlier marker content is overwritten, so the most recent call decides what
     * readCachedOrCompute will later return.
     */
    protected fun storeResult(app: AppItem): String {
        val value = buildPath(app, getDefaultName(app))
        getMarkerFile(File(app.installPath)).writeText(value) // put the marker file in installPath
        return value
    }

    protected fun readCachedOrCompute(app: AppItem): String {
        val marker = getMarkerFile(File(app.installPath))
        // A marker of 1024 bytes or more is ignored, e.g. a 2000-byte marker leads to recomputing
        // through buildPath.
        val path =
            if (marker.exists() && marker.length() < 1024) marker.readText() else buildPath(
                app,
                getDefaultName(app)
            )
        // The marker is deleted whether it was read or not, so a second call for the same app
        // always recomputes.
        marker.delete()
        return path
    }

    protected open fun getDefaultName(app: AppItem) = app.source.prefixedName

    protected fun getVersionTag(app: AppItem): String {
        // Gives an empty string when either navigate() or t() yields null.
        return registry.loadValueFor(app).navigate()?.t() ?: ""
    }

    override fun onFileReady(file: File) {
        // The given file is treated as a directory holding the marker.
        getMarkerFile(file).delete()
        val archive = AppItem.factory.archiveFile(file)
        if (archive.exists()) {
            archive.delete()
        }
    }

    protected abstract fun buildPath(app: AppItem, name: String): String


    private fun getMarkerFile(path: File): File = File(path, messages2[0])

    open fun reset() = Unit

    companion object {
        private val messages2: Array<String> = run {
            val table = arrayOfNulls<String>(6)
            val next = decodeSegment(table, 0, "", 8, 37)
            decodeSegment(table, next, "", 15, 78)
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        // Each entry after the first is preceded by a char holding its length.
        private fun decodeSegment(table: Array<String?>, start: Int, source: String, firstLength: Int, key: Int): Int {
            // The returned index is the next free slot, which lets a second call continue filling
            // the same table.
            var index = start
            var length = firstLength
            var position = -1
            while (true) {
                position++
                table[index++] = decode(key, mask(source.substring(position, position + length)))
                position += length
                if (position >= source.length) {
                    return index
                }
                // The char that follows each chunk gives the next chunk's length, and that length
                // char itself is skipped by the increment at the top of the loop.
                length = source[position].code
            }
        }

        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // A one-char entry gets an extra xor 0x35 before the shared decode step.
                chars[0] = (chars[0].code xor 0x35).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 41
                    1 -> 87
                    2 -> 101
                    3 -> 46
                    4 -> 23
                    5 -> 74
                    else -> 53
                }
                // Each char is xored with key xor salt, and the salt repeats every seven
                // positions; e.g. index 9 uses the salt of index 2, which is 101.
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

}
