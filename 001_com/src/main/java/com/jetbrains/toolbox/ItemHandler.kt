/*
 * Every hook here has an empty body or returns its input unchanged, so a subclass overrides only
 * the events it needs, and name is the only member it must supply. prepareStep and prepareCommand
 * return the step or command to use, and the two finished callbacks receive the same stage, item,
 * step, temp and log directories.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.LaunchConfig
import com.jetbrains.toolbox.serialization.ReplacementRules
import java.io.File

/**
 * Base handler class that reacts to lifecycle events of installed tools.
 * The handlers can also adjust launch steps and commands before they run.
 * @see DesktopEntryHandler
 */
abstract class ItemHandler {

    open suspend fun onItemAdded(item: InstalledTool) {}
    open suspend fun onItemUpdated(item: InstalledTool, previous: InstalledTool) {}
    open suspend fun onItemPrepared(item: InstalledTool) {}
    open suspend fun onItemStarted(item: InstalledTool) {}
    open suspend fun onItemRemoved(item: InstalledTool) {}
    open suspend fun onItemRestored(item: InstalledTool) {}

    /**
     * This takes the base image context instead of an installed tool, and does nothing by default.
     */
    open fun onBaseImageRemoved(baseImageFeedItem: PatchContext) {}

    abstract val name: String

    /**
     * The default returns the given step, so a handler that does not override it leaves the step
     * as it is.
     */
    open fun prepareStep(stage: Stage, item: InstalledTool, step: LaunchConfig, tempDir: File, logsDir: File): LaunchConfig {
        return step
    }

    /**
     * The default returns the given command object unchanged.
     */
    open fun prepareCommand(stage: Stage, item: InstalledTool, step: LaunchConfig, command: ReplacementRules, tempDir: File, logsDir: File): ReplacementRules {
        return command
    }

    open fun onCommandFinished(stage: Stage, item: InstalledTool, step: LaunchConfig, command: ReplacementRules, tempDir: File, logsDir: File) {}

    open fun onStepFinished(stage: Stage, item: InstalledTool, step: LaunchConfig, tempDir: File, logsDir: File) {}

    companion object {
        /**
         * Built once into 13 entries on first access to the companion.
         */
        private val strings = buildStrings()

        /**
         * Only a one-character string gets an extra XOR with 36.
         */
        private fun splitChars(s: String): CharArray = s.toCharArray().also {
            if (it.size < 2) {
                it[0] = (it[0].code xor 36).toChar()
            }
        }

        /**
         * Each char is XORed with key ^ a value chosen by i % 7. For example, i = 6 falls to else
         * and uses key ^ 36.
         */
        private fun decryptString(key: Int, chars: CharArray): String {
            var i = 0
            var j = chars.size
            while (i < j) {
                chars[i] = (chars[i].code xor (key xor when(i % 7) {
                    0 -> 62
                    1 -> 70
                    2 -> 2
                    3 -> 37
                    4 -> 117
                    5 -> 105
                    else -> 36
                })).toChar()
                i++
            }
            return String(chars).intern()
        }

        // Decodes the string table in two passes, each with its own key
        private fun buildStrings(): Array<String> {
            val result = arrayOfNulls<String>(13)
            var index = 0
            var source = ""
            var length = source.length
            var chunkLength = 4
            var position = -1
            var key = 125
            var secondPass = false
            // The same two-pass chunk walk as the other handlers is used here, with keys 125 and
            // then 127.
            while (true) {
                position++
                result[index++] = decryptString(key, splitChars(source.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = source[position].code
                    continue
                }
                if (secondPass) break
                source = ""
                length = source.length
                chunkLength = 4
                position = -1
                key = 127
                secondPass = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }
    }
}
