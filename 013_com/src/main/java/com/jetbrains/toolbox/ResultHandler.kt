/*
 * Handles the result of a catalog fetch. A non-null catalog goes to the callback together with the
 * download task. The settings entry under a fixed key is removed when no catalog arrived, or in a
 * release build. The task is notified on every path, after any callback or removal. The key is
 * built once in the companion.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class ResultHandler(
    private val outer: UpdateManager,
    private val callback: Function2<EntryCatalog, DownloadTask, Unit>,
    private val onDone: DownloadTask
) :
    Lambda<Unit>(1), Function1<EntryCatalog?, Unit> {
    companion object {
        /**
         * Built with key 9: unmask xors a one-character input with 0x4d, and decode xors each
         * character with 9 xor a mask cycling every 7 positions, then interns the result.
         */
        private val key: String = decode(9, unmask(""))

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            var i = 0
            while (i < chars.size) {
                val mask = when (i % 7) {
                    0 -> 75
                    1 -> 97
                    2 -> 103
                    3 -> 75
                    4 -> 44
                    5 -> 88
                    else -> 77
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
                i += 1
            }
            return String(chars).intern()
        }
    }

    override fun invoke(catalog: EntryCatalog?) {
        val releaseBuild = InstalledTool.isRelease()

        if (catalog != null) {
            this.callback(catalog, this.onDone)
        }
        // In a release build the key is removed even after a successful callback.
        if (catalog == null || releaseBuild) {
            UpdateManager.getSettings(this.outer).removeKey(key)
        }

        this.onDone.notifyChanged()
    }
}
