/*
 * Handles the cancel stage of an installed item by deciding whether to run the injected action
 * with the item's dialog texts. onCancel reads the dialog configuration from the item's details.
 * It then scans the manager's installed items for an entry with the same name on another channel
 * that is not selected; if it finds one, it only logs and stops. Otherwise it logs and calls
 * action with the details and the texts. Log messages and the title come from a companion table
 * that decodeStrings builds on first use, passing each chunk through decodeChars and then
 * xorDecode.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.Defaults2
import com.jetbrains.toolbox.serialization.DialogTexts
import org.tinylog.kotlin.Logger

@Suppress("MagicNumber")
class ItemProcessor(
    private val source: ToolboxItemManager,
    private val action: suspend (
        details: Defaults2,
        texts: DialogTexts
    ) -> Unit
): ItemStageHandler(
) {
    companion object {
        @Suppress("SpellCheckingInspection")
        private val strings: Array<String> =
            decodeStrings()

        // Decodes the string table from two length-prefixed segments
        private fun decodeStrings(): Array<String> {
            // There are six slots; onCancel reads entries 0, 3 and 4, and getTitle reads entry 5.
            val decoded: Array<String> =
                Array(6) { "" }
            var index: Int = 0
            var data: String =
                ""
            var key: Int = data.length
            // The char code of this value is the length of the first chunk; the lengths of later
            // chunks are read from the data itself.
            var sizeChar: Char = '3'
            var offset: Int = -1
            while (true) {
                offset += 1
                var chunk: String =
                    data.substring(offset, offset + sizeChar.code)
                // This is the key for first-segment chunks; the value set again below is also 31,
                // so both segments use the same key.
                var end: Int = 31
                var valid: Int = -1
                while (true) {
                    var same: String =
                        xorDecode(
                            end,
                            decodeChars(
                                chunk
                            )
                        )
                    // The first pass after each restart of the outer loop has valid -1 and goes to
                    // the else branch; once the second segment starts, every chunk stays here
                    // until the data ends.
                    if (valid == 0) {
                        decoded[index++] = same
                        offset += sizeChar.code
                        if (offset < key) {
                            sizeChar =
                                data[offset]
                        } else {
                            return decoded
                        }
                    } else {
                        decoded[index++] = same
                        offset += sizeChar.code
                        if (offset < key) {
                            sizeChar =
                                data[offset]
                            break
                        }
                        // When the first segment runs out, reading moves to the second one with a
                        // new first length, and offset -1 makes the next increment point at index
                        // 0.
                        data = ""
                        key = data.length
                        sizeChar = '\u001F'
                        offset = -1
                    }
                    end = 31
                    offset += 1
                    chunk =
                        data.substring(offset, offset + sizeChar.code)
                    valid = 0
                }
            }
        }

        private fun decodeChars(
            content: String
        ): CharArray {
            val letterMap: CharArray =
                content.toCharArray()
            // A chunk of exactly one char gets an extra XOR first, so chunks must not be empty.
            if (letterMap.size < 2) {
                letterMap[0] =
                    (letterMap[0].code xor 125).toChar()
            }
            return letterMap
        }

        private fun xorDecode(
            key: Int,
            letterMap: CharArray
        ): String {
            val size: Int =
                letterMap.size
            var index: Int = 0
            while (index < size) {
                // XOR with the key, then with a seven-entry mask indexed by position modulo 7; the
                // mask wraps around after seven chars.
                letterMap[index] = ((letterMap[index].code xor key) xor when (index % 7) {
                    0 -> 21
                    1 -> 23
                    2 -> 88
                    3 -> 102
                    4 -> 123
                    5 -> 14
                    else -> 125
                }).toChar()
                index++
            }
            // Interned, so equal table entries are one shared instance.
            return String(letterMap).intern()
        }
    }

    override suspend fun onCancel(
        args: InstalledItem
    ) {
        val decodedStrings: Array<String>? = ApplicationStrings.decodedStrings
        val texts = args
            .details
            .dialogConfig

        // A missing dialog configuration skips the action silently; a configuration without texts
        // also returns here through the elvis.
        if (texts != null) {
            val dialogTexts = texts
                .texts ?: return

            // The loop looks for a sibling with the same displayName on a different channelLabel;
            // if that sibling is not selected, only the log line is written and action is never
            // called.
            for (item in source.installedItems) {
                if (item.displayName == args.displayName) {
                    if (item.channelLabel != args.channelLabel) {
                        if (!item.isSelected) {
                            Logger.info(strings[3] + args.displayName)
                            return
                        }
                    }
                }
                if (decodedStrings != null) break
            }
            // This is reached when the loop met no such sibling; the message is entry 0, then the
            // display name, then entry 4.
            Logger.info(
                strings[0] +
                args.displayName +
                strings[4]
            )
            // action is a suspend lambda, so onCancel may suspend here until it finishes, and
            // exceptions it throws propagate to the caller of onCancel.
            action(
                args.details,
                dialogTexts
            )
        }
    }

    /**
     * Returns the same fixed table entry for every item.
     */
    override fun getTitle(
    ): String {
        return strings[5]
    }
}
