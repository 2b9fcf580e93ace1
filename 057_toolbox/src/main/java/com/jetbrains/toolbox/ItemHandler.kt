package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.InstallCommand
import com.jetbrains.toolbox.model.InstallStep
import java.io.File

/**
 * Base class for handlers that react to the lifecycle events of a [FeedItem].
 */
abstract class ItemHandler {
    open suspend fun onItemAdded(item: FeedItem) {

    }

    open suspend fun onItemUpdated(item: FeedItem, previous: FeedItem) {

    }

    open suspend fun onItemRemoved(item: FeedItem) {

    }

    open suspend fun onItemStarted(item: FeedItem) {

    }

    open suspend fun onItemDeleted(item: FeedItem) {

    }

    open suspend fun onItemChanged(item: FeedItem) {

    }

    abstract fun getChannelName(): String

    /**
     * allows to customise a step of the installation; returns [step] unchanged by default
     *
     * @param stage the current stage of the installation
     * @param item the [FeedItem] that is the target of the installation
     * @param step the current step of the [InstallStage]
     * @param tempDir the temporary folder of the installation
     * @param logsDir the folder for the logs of this installation
     */
    open fun prepareStep(
        stage: InstallStage,
        item: FeedItem,
        step: InstallStep,
        tempDir: File,
        logsDir: File
    ): InstallStep = step

    /**
     * allows to customise a command of the installation; returns [command] unchanged by default
     *
     * @param stage the current stage of the installation
     * @param item the [FeedItem] that is the target of the installation
     * @param step the current step of the [InstallStage]
     * @param command The current command to check and customize.
     * @param tempDir the temporary folder of the installation
     * @param logsDir the folder for the logs of this installation
     */
    open fun prepareCommand(
        stage: InstallStage,
        item: FeedItem,
        step: InstallStep,
        command: InstallCommand,
        tempDir: File,
        logsDir: File
    ): InstallCommand = command

    /**
     * hook for an executed command of the installation; does nothing by default
     *
     * @param stage the current stage of the installation
     * @param item the [FeedItem] that is the target of the installation
     * @param step the current step in the [InstallStage]
     * @param command The command that was executed
     * @param tempDir the temporary folder of the installation
     * @param logsDir the folder that contains the logs of this installation
     */
    open fun afterCommand(
        stage: InstallStage,
        item: FeedItem,
        step: InstallStep,
        command: InstallCommand,
        tempDir: File,
        logsDir: File
    ) = Unit

    /**
     * hook for a completed step of the installation; does nothing by default
     *
     * @param stage the current stage of the installation
     * @param item the [FeedItem] that is the target of the installation
     * @param step the current step in the [InstallStage]
     * @param tempDir the temporary folder of the installation
     * @param logsDir the folder that contains the logs of this installation
     */
    open fun afterStep(
        stage: InstallStage,
        item: FeedItem,
        step: InstallStep,
        tempDir: File,
        logsDir: File
    ) = Unit

    open fun onFeedItemChanged(baseImageFeedItem: BaseImageFeedItem) = Unit

    companion object {
        private val messages = decodeMessages()

        // decodes the encoded string table of this class
        @Suppress("UNCHECKED_CAST")
        private fun decodeMessages(): Array<String> {
            val bytes = arrayOfNulls<String>(13)
            var order = 0
            var dummy: String = ""
            var max: Int = "".length
            var i = 4
            var index = -1
            outer@ while (true) {
                var value = 73
                index++
                var part = dummy.substring(index, index + i)
                var second = false
                while (true) {
                    val decoded = decode(value, toCharKey(part))
                    bytes[order++] = decoded
                    index += i
                    if (index < max) {
                        i = dummy[index].code
                        if (!second) continue@outer
                    } else if (second) {
                        break@outer
                    } else {
                        dummy = ""
                        max = "".length
                        i = 4
                        index = -1
                    }
                    value = 112
                    index++
                    part = dummy.substring(index, index + i)
                    second = true
                }
            }
            return bytes as Array<String>
        }
        private fun toCharKey(bytes: String): CharArray {
            val chars = bytes.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 61).toChar()
            }
            return chars
        }
        private fun decode(value: Int, key: CharArray): String {
            val max = key.size

            outer@for (i in 0 until max) {
                val by = key[i]
                when(i % 7) {
                    0 -> {
                        @Suppress("AssignedValueIsNeverRead")
                        key[i] = (by.code xor (value xor 109)).toChar()
                    }

                    1 -> {
                        @Suppress("AssignedValueIsNeverRead")
                        key[i] = (by.code xor (value xor 98)).toChar()
                    }


                    2 -> {
                        @Suppress("AssignedValueIsNeverRead")
                        key[i] = (by.code xor (value xor 86)).toChar()
                    }


                    3 -> {
                        @Suppress("AssignedValueIsNeverRead")
                        key[i] = (by.code xor (value xor 118)).toChar()
                    }


                    4 -> {
                        @Suppress("AssignedValueIsNeverRead")
                        key[i] = (by.code xor (value xor 88)).toChar()
                    }


                    5 -> {
                        @Suppress("AssignedValueIsNeverRead")
                        key[i] = (by.code xor (value xor 80)).toChar()

                    }



                    else -> {
                        @Suppress("AssignedValueIsNeverRead")
                        key[i] = (by.code xor (value xor 61)).toChar()
                    }


                }
            }
            return java.lang.String(key).intern()
        }
    }
}
