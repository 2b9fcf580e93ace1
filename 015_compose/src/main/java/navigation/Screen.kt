/*
 * Defines the closed set of navigation destinations as subclasses of sealed Screen, each giving a
 * string id, a title that can only be read from composable code, and whether back navigation is
 * allowed. Screens without arguments are objects, and the others build their id from a per-screen
 * string table plus their arguments, so equal arguments give equal ids. Most screens decode their
 * table once, when their object or private companion is first initialized. Decoding walks
 * length-prefixed chunks and XORs each character with a seed and a seven-entry positional key.
 * Titles come from composition, some through LocalI18n.current, and InstalledToolSettings reads
 * live state from LocalApplicationManager and may reset the shared text held in the base
 * companion.
 */
package navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import com.jetbrains.toolbox.ToolAndItem
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.i18n.tra
import compose.views.settings.Fields

/**
 * Typesafe set of possible navigation targets.
 */
sealed class Screen(val canGoBack: Boolean = true) {

    /** Static text value, set to an empty string when the class is loaded. */
    companion object {
        /**
         * Single process-wide slot shared by every screen. Because it is private, it changes only
         * through setSharedText, which is called by the init below and by
         * InstalledToolSettings.title. It is not synchronized.
         */
        private var sharedValue: String? = null

        @JvmStatic
        fun setSharedText(s: String?) {
            // Accepts null, so a later getSharedText can return null again.
            sharedValue = s
        }

        @JvmStatic
        fun getSharedText(): String? {
            return sharedValue
        }

        /**
         * Property initializers run before this block in declaration order, so sharedValue has
         * just been set to null when the check runs on first initialization.
         */
        init {
            if (getSharedText() == null) {
                setSharedText("")
            }
        }
    }

    /** ID of the screen. **/
    abstract val id: String

    @get:Composable
    abstract val title: String

    /** Main/root screen */
    object Main : Screen() {
        /**
         * Both getters index the table on each read. The table is filled during object
         * initialization, which completes before any member of Main can be used.
         */
        override val id: String get() = strings[1]
        override val title: String @Composable get() = strings[0]

        /**
         * Decoded once; slot 0 serves as the title and slot 1 as the id.
         */
        private val strings: Array<String> = decodeStrings()

        // Decodes the string table of this screen.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // The array size fixes how many chunks the encoded text may hold. A third chunk would
            // make result[count++] throw ArrayIndexOutOfBoundsException, and fewer chunks would
            // leave nulls behind the unchecked cast.
            val result = arrayOfNulls<String>(2)
            var count = 0
            val encoded = ""
            val length = encoded.length
            // The first chunk's length is implicit, given by this char's code (4). Every later
            // chunk is preceded in the encoded text by one char whose code is that chunk's length.
            var chunkLength: Char = '\u0004'
            // Starts at -1 so that the increment at the loop head lands on 0 for the first chunk.
            // On later passes the same increment steps over the length char.
            var index = -1
            while (true) {
                // Trace with a first length of 4: the chunk spans indices 0 to 3 and index becomes
                // 4. If text remains, encoded[4] gives the next length n, the next pass moves
                // index to 5, and the chunk read is 5 until 5+n.
                index++
                result[count++] = decodeString(111, decodeChars(encoded.substring(index, index + chunkLength.code)))
                index += chunkLength.code
                // The loop ends exactly when a chunk finishes at the end of the text, so a length
                // char is never the last char of a valid layout.
                if (index >= length) {
                    break
                }
                chunkLength = encoded[index]
            }
            // The cast is unchecked because arrayOfNulls yields Array<String?>. It holds only if
            // every slot was written.
            return result as Array<String>
        }

        /**
         * A one-character chunk is XORed with 'A' before the positional pass, and longer chunks
         * pass through unchanged. 'A' (0x41) equals the slot-6 key below, but a lone char sits at
         * position 0 and so also gets the slot-0 key.
         */
        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 'A'.code).toChar()
            }
            return chars
        }

        /**
         * The char at position i is XORed with seed xor key[i % 7], so the mask repeats every
         * seven chars. For example, position 8 uses the slot-1 key 0xc combined with seed 111. XOR
         * is its own inverse, so applying the same mask twice restores the input.
         */
        private fun decodeString(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val k = when (i % 7) {
                    0 -> 0x19
                    1 -> 0xc
                    2 -> 0xc
                    3 -> 0x3c
                    4 -> 0x3b
                    5 -> 0x1a
                    else -> 0x41
                }
                chars[i] = (chars[i].code xor (seed xor k)).toChar()
            }
            // intern returns the JVM pool's instance, so equal texts decoded by different screens
            // end up as the same String object.
            return String(chars).intern()
        }

    }


    /** Settings screen. */
    class Settings(val scrollToField: Fields? = null) : Screen() {
        /**
         * Both getters read the companion's table, so every Settings instance shares one decoded
         * copy and the same id, whatever scrollToField holds.
         */
        override val id: String get() = strings[1]
        override val title: String @Composable get() = strings[0]
        /**
         * A private companion keeps one table per class rather than per instance. It is
         * initialized on first access, from id or title.
         */
        private companion object {
            private val strings: Array<String> = decodeStrings()

            // Decodes the string table of this screen.
            @Suppress("UNCHECKED_CAST")
            private fun decodeStrings(): Array<String> {
                val result = arrayOfNulls<String>(2)
                var count = 0
                val encoded = ""
                val length = encoded.length
                var chunkLength: Char = '\u000b'
                var index = -1
                while (true) {
                    // Same walk as in Main, but with seed 8.
                    index++
                    result[count++] = decodeString(8, decodeChars(encoded.substring(index, index + chunkLength.code)))
                    index += chunkLength.code
                    if (index >= length) {
                        break
                    }
                    chunkLength = encoded[index]
                }
                return result as Array<String>
            }

            /**
             * The one-character XOR here uses '8', which matches this table's slot-6 key 0x38.
             */
            fun decodeChars(s: String): CharArray {
                val chars = s.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor '8'.code).toChar()
                }
                return chars
            }

            /**
             * Worked mask: for i = 13, 13 % 7 = 6 selects 0x38, and 8 xor 0x38 = 0x30.
             */
            fun decodeString(seed: Int, chars: CharArray): String {
                for (i in chars.indices) {
                    val k = when (i % 7) {
                        0 -> 0xa
                        1 -> 0x22
                        2 -> 0x42
                        3 -> 0x52
                        4 -> 0x70
                        5 -> 0x3a
                        else -> 0x38
                    }
                    chars[i] = (chars[i].code xor (seed xor k)).toChar()
                }
                return String(chars).intern()
            }
        }

    }


    /** What's new test screen. */
    object TestWhatsNew : Screen() {
        override val id: String get() = strings[1]
        /**
         * The id uses slot 1 directly, while the title hands slot 3 to tr on LocalI18n.current.
         */
        override val title: String @Composable get() = LocalI18n.current.tr(strings[3])

        private val strings: Array<String> = decodeStrings()

        // Decodes the string table of this screen, made of two encoded blocks.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Four slots are spread across two encoded blocks. Chunks are stored in reading order,
            // so first-block slots precede second-block ones.
            val result = arrayOfNulls<String>(4)
            var count = 0
            // Declared var because the loop swaps in the second block once the first is used up.
            var encoded = ""
            var length = encoded.length
            var chunkLength: Char = '\u001c'
            // Seed for the first block. The second block switches to 89, so the same key table
            // yields different masks in each block.
            var seed = 61
            var index = -1
            // Makes the end of the second block stop the loop, instead of switching blocks again.
            var secondPart = false
            while (true) {
                index++
                result[count++] = decodeString(seed, decodeChars(encoded.substring(index, index + chunkLength.code)))
                index += chunkLength.code
                // Three cases: text remains in this block, so read the next length char; the
                // second block is finished, so stop; the first block is finished, so reset state
                // for the second.
                if (index < length) {
                    chunkLength = encoded[index]
                } else if (secondPart) {
                    break
                } else {
                    encoded = ""
                    length = encoded.length
                    chunkLength = '+'
                    seed = 89
                    // Reset to -1 so the loop head starts the second block at 0. count is
                    // deliberately kept, so second-block chunks fill the following slots.
                    index = -1
                    secondPart = true
                }
            }
            return result as Array<String>
        }

        /**
         * ';' matches this table's slot-6 key 0x3b.
         */
        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor ';'.code).toChar()
            }
            return chars
        }

        /**
         * Position 3 uses key 0x5e. In the first block the mask is 61 xor 0x5e = 0x63, and in the
         * second block it is 89 xor 0x5e = 0x07.
         */
        private fun decodeString(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val k = when (i % 7) {
                    0 -> 0x6d
                    1 -> 0x60
                    2 -> 0x36
                    3 -> 0x5e
                    4 -> 0x66
                    5 -> 0x2b
                    else -> 0x3b
                }
                chars[i] = (chars[i].code xor (seed xor k)).toChar()
            }
            return String(chars).intern()
        }

    }


    /** Show tool settings page. */
    class InstalledToolSettings(val idAndChannel: ApplicationIdAndChannel) : Screen() {
        /**
         * Built only from the constructor value, with no string table. For example, applicationId
         * "app" and channelId "7" give "app-7".
         */
        override val id: String
            get() = "${idAndChannel.applicationId}-${idAndChannel.channelId}"

        override val title: String
            /**
             * collectAsState subscribes to the manager's state from composition, so the title
             * recomposes when that state changes.
             */
            @Composable get() {
                val model = LocalApplicationManager.current.state.collectAsState()
                // derivedStateOf computes the name from model.value, and reading .value
                // re-evaluates it when the state it read has changed.
                val name = derivedStateOf {
                    // navigatorFlag is not defined in this class. Its result only decides whether
                    // the shared text is reset after the lookup.
                    val flag = navigatorFlag()
                    with(model.value) {
                        // first throws NoSuchElementException unless a local entry matches both
                        // applicationId and channelId, so the title requires a matching installed
                        // entry. A custom name is used unless it is null or empty, in which case
                        // nameAndVersion is used instead.
                        local.first { e -> e.feedItem.applicationType == idAndChannel.applicationId && e.channelId == idAndChannel.channelId }
                            .run { settings?.customName.takeUnless { n -> n.isNullOrEmpty() } ?: feedItem.nameAndVersion }
                    }.also {
                        // This side effect runs inside the derived computation, after the name is
                        // found, and only when the flag is 0. It overwrites the companion's shared
                        // text, which every screen shares.
                        if (flag == 0) {
                            setSharedText("")
                        }
                    }
                }.value
                return name
            }

    }


    /** Page of an available tool. */
    class AvailableTool(val applicationId: String, val name: String) : Screen() {
        /**
         * The id is slot 1, then applicationId, a space, then name. For example, "x" and "Y" give
         * slot 1 followed by "x Y". The title is the name exactly as passed in.
         */
        override val id: String get() = "${strings[1]}$applicationId $name"
        override val title: String @Composable get() = name
        private companion object {
            /**
             * Decoded once for the class and shared by all instances.
             */
            private val strings: Array<String> = decodeStrings()

            // Decodes the string table of this screen.
            @Suppress("UNCHECKED_CAST")
            private fun decodeStrings(): Array<String> {
                // Three slots filled from one block, whose first chunk is 13 chars long ('\r').
                val result = arrayOfNulls<String>(3)
                var count = 0
                val encoded = ""
                val length = encoded.length
                var chunkLength: Char = '\r'
                var index = -1
                while (true) {
                    // The walk is the same as in Main, with seed 54.
                    index++
                    result[count++] = decodeString(54, decodeChars(encoded.substring(index, index + chunkLength.code)))
                    index += chunkLength.code
                    // The stop test relies on the text ending on a chunk boundary. A fourth chunk
                    // would overrun the three-slot result.
                    if (index >= length) {
                        break
                    }
                    chunkLength = encoded[index]
                }
                return result as Array<String>
            }

            /**
             * 'W' matches this table's slot-6 key 0x57.
             */
            fun decodeChars(s: String): CharArray {
                val chars = s.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 'W'.code).toChar()
                }
                return chars
            }

            /**
             * Worked mask: position 2 uses 54 xor 0x48 = 0x7e.
             */
            fun decodeString(seed: Int, chars: CharArray): String {
                for (i in chars.indices) {
                    val k = when (i % 7) {
                        0 -> 0x28
                        1 -> 0x6f
                        2 -> 0x48
                        3 -> 0x45
                        4 -> 0x3c
                        5 -> 0xe
                        else -> 0x57
                    }
                    chars[i] = (chars[i].code xor (seed xor k)).toChar()
                }
                return String(chars).intern()
            }
        }

    }


    /** Versions of a tool. */
    class ToolVersions(val applicationId: String, val name: String) : Screen() {
        /**
         * The id layout matches AvailableTool (prefix, applicationId, a space, then name) but
         * takes its prefix from slot 5.
         */
        override val id: String get() = "${strings[5]}$applicationId $name"
        /**
         * The title hands slot 1 to tra, along with a pair that maps slot 2 to the tool name.
         */
        override val title: String @Composable get() = LocalI18n.current.tra((strings[1]), ((strings[2] to name)))
        private companion object {
            private val strings: Array<String> = decodeStrings()

            // Decodes the string table of this screen, made of two encoded blocks.
            @Suppress("UNCHECKED_CAST")
            private fun decodeStrings(): Array<String> {
                val result = arrayOfNulls<String>(6)
                var count = 0
                var encoded = ""
                var length = encoded.length
                var chunkLength: Char = '\r'
                var seed = 113
                var index = -1
                var secondPart = false
                while (true) {
                    index++
                    result[count++] = decodeString(seed, decodeChars(encoded.substring(index, index + chunkLength.code)))
                    index += chunkLength.code
                    if (index < length) {
                        chunkLength = encoded[index]
                    } else if (secondPart) {
                        break
                    } else {
                        // When the first block ends, the text, length, seed and index are replaced
                        // for the second block. count keeps running into the next free slot.
                        encoded = ""
                        length = encoded.length
                        chunkLength = '\u001c'
                        seed = 53
                        index = -1
                        secondPart = true
                    }
                }
                return result as Array<String>
            }

            // The constant is written as the number 21 (0x15), which equals the slot-6 key.
            fun decodeChars(s: String): CharArray {
                val chars = s.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 21).toChar()
                }
                return chars
            }

            // Worked mask: position 4 in the first block gives 113 xor 0x32 = 0x43.
            fun decodeString(seed: Int, chars: CharArray): String {
                for (i in chars.indices) {
                    val k = when (i % 7) {
                        0 -> 0x7c
                        1 -> 0x32
                        2 -> 0x27
                        3 -> 0x7
                        4 -> 0x32
                        5 -> 0x25
                        else -> 0x15
                    }
                    chars[i] = (chars[i].code xor (seed xor k)).toChar()
                }
                return String(chars).intern()
            }
        }

    }


    /** Product third-party notices page. */
    object ThirdParty : Screen() {
        /**
         * The id is slot 1 and the title is slot 3 passed through tr, the same slots TestWhatsNew
         * uses.
         */
        override val id: String get() = strings[1]
        override val title: String @Composable get() = LocalI18n.current.tr(strings[3])

        private val strings: Array<String> = decodeStrings()

        // Decodes the string table of this screen, made of two encoded blocks.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Four slots. The first block opens with a 28-char chunk at seed 2, and the second
            // opens with '1' (49 chars) at seed 20.
            val result = arrayOfNulls<String>(4)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength: Char = '\u001c'
            var seed = 2
            var index = -1
            var secondPart = false
            while (true) {
                index++
                result[count++] = decodeString(seed, decodeChars(encoded.substring(index, index + chunkLength.code)))
                index += chunkLength.code
                if (index < length) {
                    chunkLength = encoded[index]
                } else if (secondPart) {
                    // Reached only after the second block is exhausted; the first block's end
                    // switches blocks instead.
                    break
                } else {
                    encoded = ""
                    length = encoded.length
                    chunkLength = '1'
                    seed = 20
                    index = -1
                    secondPart = true
                }
            }
            return result as Array<String>
        }

        /**
         * 'p' (0x70) matches this table's slot-6 key.
         */
        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 'p'.code).toChar()
            }
            return chars
        }

        /**
         * Worked mask at position 0: 2 xor 0x7f = 0x7d in the first block, and 20 xor 0x7f = 0x6b
         * in the second.
         */
        private fun decodeString(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val k = when (i % 7) {
                    0 -> 0x7f
                    1 -> 0x7e
                    2 -> 0x35
                    3 -> 0x37
                    4 -> 0x4f
                    5 -> 0x51
                    else -> 0x70
                }
                chars[i] = (chars[i].code xor (seed xor k)).toChar()
            }
            return String(chars).intern()
        }

    }


    /** Kitchen sink demo. */
    object KitchenSink : Screen() {
        /**
         * Slot order is the reverse of Main: slot 0 is the id and slot 1 the title, which is used
         * without LocalI18n.
         */
        override val id: String get() = strings[0]
        override val title: String @Composable get() = strings[1]

        private val strings: Array<String> = decodeStrings()

        // Decodes the string table of this screen.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val encoded = ""
            val length = encoded.length
            var chunkLength: Char = '\u000c'
            var index = -1
            while (true) {
                index++
                result[count++] = decodeString(38, decodeChars(encoded.substring(index, index + chunkLength.code)))
                index += chunkLength.code
                // The loop ends once the second chunk closes the text.
                if (index >= length) {
                    break
                }
                chunkLength = encoded[index]
            }
            return result as Array<String>
        }

        /**
         * '^' (0x5e) matches this table's slot-6 key.
         */
        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor '^'.code).toChar()
            }
            return chars
        }

        /**
         * Worked mask: position 5 gives 38 xor 0x6e = 0x48.
         */
        private fun decodeString(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val k = when (i % 7) {
                    0 -> 0x6c
                    1 -> 0x4f
                    2 -> 0x18
                    3 -> 0x11
                    4 -> 0x1d
                    5 -> 0x6e
                    else -> 0x5e
                }
                chars[i] = (chars[i].code xor (seed xor k)).toChar()
            }
            return String(chars).intern()
        }

    }


    /** End User Agreement page. */
    object EndUserAgreement : Screen(canGoBack = false) {
        /**
         * canGoBack is passed as false to the base class. As in Main, slot 1 is the id and slot 0
         * the title.
         */
        override val id: String get() = strings[1]
        override val title: String @Composable get() = strings[0]

        private val strings: Array<String> = decodeStrings()

        // Decodes the string table of this screen.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val encoded = ""
            val length = encoded.length
            // The first chunk is 24 chars long and is decoded with seed 5.
            var chunkLength: Char = '\u0018'
            var index = -1
            while (true) {
                index++
                result[count++] = decodeString(5, decodeChars(encoded.substring(index, index + chunkLength.code)))
                index += chunkLength.code
                if (index >= length) {
                    break
                }
                chunkLength = encoded[index]
            }
            return result as Array<String>
        }

        /**
         * 0x7f matches this table's slot-6 key.
         */
        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor '\u007f'.code).toChar()
            }
            return chars
        }

        /**
         * Worked mask: position 1 gives 5 xor 0x35 = 0x30.
         */
        private fun decodeString(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val k = when (i % 7) {
                    0 -> 0x2c
                    1 -> 0x35
                    2 -> 0x2b
                    3 -> 0x1c
                    4 -> 0x25
                    5 -> 0x19
                    else -> 0x7f
                }
                chars[i] = (chars[i].code xor (seed xor k)).toChar()
            }
            return String(chars).intern()
        }

    }


    /** License Agreement details page. */
    class LicenseAgreement(val toolAndItem: ToolAndItem) : Screen() {
        /**
         * The id is slot 0 followed by the item's presentableFullNameAndVersionAndBuild, so
         * agreements for different builds get distinct ids.
         */
        override val id: String get() = strings[0] + toolAndItem.item.presentableFullNameAndVersionAndBuild
        /**
         * The title is slot 1 passed through tr and does not depend on toolAndItem.
         */
        override val title: String @Composable get() = LocalI18n.current.tr((strings[1]))
        private companion object {
            private val strings: Array<String> = decodeStrings()

            // Decodes the string table of this screen, made of two encoded blocks.
            @Suppress("UNCHECKED_CAST")
            private fun decodeStrings(): Array<String> {
                // Five slots. The first block opens with a 22-char chunk at seed 82, and the
                // second opens with an 11-char chunk at seed 13.
                val result = arrayOfNulls<String>(5)
                var count = 0
                var encoded = ""
                var length = encoded.length
                var chunkLength: Char = '\u0016'
                var seed = 82
                var index = -1
                var secondPart = false
                while (true) {
                    index++
                    result[count++] = decodeString(seed, decodeChars(encoded.substring(index, index + chunkLength.code)))
                    index += chunkLength.code
                    if (index < length) {
                        chunkLength = encoded[index]
                    } else if (secondPart) {
                        break
                    } else {
                        encoded = ""
                        length = encoded.length
                        chunkLength = '\u000b'
                        seed = 13
                        index = -1
                        // From here on, reaching the end of the text ends the loop.
                        secondPart = true
                    }
                }
                return result as Array<String>
            }

            // 0x1a matches this table's slot-6 key.
            fun decodeChars(s: String): CharArray {
                val chars = s.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor '\u001a'.code).toChar()
                }
                return chars
            }

            // Worked mask: position 3 in the second block gives 13 xor 0x7e = 0x73.
            fun decodeString(seed: Int, chars: CharArray): String {
                for (i in chars.indices) {
                    val k = when (i % 7) {
                        0 -> 0x30
                        1 -> 0x7c
                        2 -> 0x4d
                        3 -> 0x7e
                        4 -> 0x7f
                        5 -> 0x18
                        else -> 0x1a
                    }
                    chars[i] = (chars[i].code xor (seed xor k)).toChar()
                }
                return String(chars).intern()
            }
        }
    }

    /** Tool install confirmation page. */
    class ProposeInstall(val feedItem: RemoteFeedItem) : Screen() {
        /**
         * The id is slot 1 plus the feed item's presentableFullNameAndVersionAndBuild. The title
         * is slot 4 passed through tr.
         */
        override val id: String get() = strings[1] + feedItem.presentableFullNameAndVersionAndBuild
        override val title: String @Composable get() = LocalI18n.current.tr((strings[4]))
        private companion object {
            private val strings: Array<String> = decodeStrings()

            // Decodes the string table of this screen, made of two encoded blocks.
            @Suppress("UNCHECKED_CAST")
            private fun decodeStrings(): Array<String> {
                val result = arrayOfNulls<String>(5)
                var count = 0
                var encoded = ""
                var length = encoded.length
                var chunkLength: Char = '\u001f'
                var seed = 27
                var index = -1
                var secondPart = false
                while (true) {
                    index++
                    result[count++] = decodeString(seed, decodeChars(encoded.substring(index, index + chunkLength.code)))
                    index += chunkLength.code
                    if (index < length) {
                        chunkLength = encoded[index]
                    } else if (secondPart) {
                        break
                    } else {
                        encoded = ""
                        length = encoded.length
                        chunkLength = '\u001c'
                        seed = 16
                        index = -1
                        secondPart = true
                    }
                }
                return result as Array<String>
            }

            // 'S' (0x53) matches this table's slot-6 key.
            fun decodeChars(s: String): CharArray {
                val chars = s.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 'S'.code).toChar()
                }
                return chars
            }

            // Worked mask: position 6 in the first block gives 27 xor 0x53 = 0x48.
            fun decodeString(seed: Int, chars: CharArray): String {
                for (i in chars.indices) {
                    val k = when (i % 7) {
                        0 -> 0x66
                        1 -> 0x5
                        2 -> 0x7c
                        3 -> 0x13
                        4 -> 0x30
                        5 -> 0x43
                        else -> 0x53
                    }
                    chars[i] = (chars[i].code xor (seed xor k)).toChar()
                }
                return String(chars).intern()
            }
        }
    }

    /** What's new in an installed tool version. */
    class WhatsNewInInstalledTool(
        val toolVersion: ApplicationManagerModelRemoteFeedItem,
        val applicationIdAndChannel: ApplicationIdAndChannel
    ) :
        Screen() {
        /**
         * The id joins slot 1, nameAndVersion, slot 6 and build. applicationIdAndChannel is not
         * part of it, so the same version seen under two channels yields equal ids.
         */
        override val id: String get() = strings[1] + toolVersion.nameAndVersion + strings[6] + toolVersion.build
        /**
         * The title hands slot 5 to tra, along with a pair that maps slot 2 to nameAndVersion.
         */
        override val title: String @Composable get() = LocalI18n.current.tra((strings[5]), ((strings[2] to toolVersion.nameAndVersion)))
        private companion object {
            private val strings: Array<String> = decodeStrings()

            // Decodes the string table of this screen, made of two encoded blocks.
            @Suppress("UNCHECKED_CAST")
            private fun decodeStrings(): Array<String> {
                // Seven slots. The first block opens with a 23-char chunk at seed 90, and the
                // second opens with a 25-char chunk at seed 81.
                val result = arrayOfNulls<String>(7)
                var count = 0
                var encoded = ""
                var length = encoded.length
                var chunkLength: Char = '\u0017'
                var seed = 90
                var index = -1
                var secondPart = false
                while (true) {
                    index++
                    result[count++] = decodeString(seed, decodeChars(encoded.substring(index, index + chunkLength.code)))
                    index += chunkLength.code
                    if (index < length) {
                        chunkLength = encoded[index]
                    } else if (secondPart) {
                        break
                    } else {
                        encoded = ""
                        length = encoded.length
                        chunkLength = '\u0019'
                        seed = 81
                        index = -1
                        secondPart = true
                    }
                }
                return result as Array<String>
            }

            // 'N' (0x4e) matches this table's slot-6 key.
            fun decodeChars(s: String): CharArray {
                val chars = s.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 'N'.code).toChar()
                }
                return chars
            }

            // Worked mask: position 2 in the second block gives 81 xor 0x36 = 0x67.
            fun decodeString(seed: Int, chars: CharArray): String {
                for (i in chars.indices) {
                    val k = when (i % 7) {
                        0 -> 0x26
                        1 -> 0x7a
                        2 -> 0x36
                        3 -> 0xb
                        4 -> 0x1f
                        5 -> 0x47
                        else -> 0x4e
                    }
                    chars[i] = (chars[i].code xor (seed xor k)).toChar()
                }
                return String(chars).intern()
            }
        }
    }

    /** What's new in an available tool version. */
    class WhatsNewInAvailableTool(
        val toolVersion: ApplicationManagerModelRemoteFeedItem,
        val applicationId: String
    ) :
        Screen() {
        /**
         * The id joins slot 4, nameAndVersion, slot 0 and build. applicationId is not part of it.
         */
        override val id: String get() = strings[4] + toolVersion.nameAndVersion + strings[0] + toolVersion.build
        /**
         * The title hands slot 3 to tra, along with a pair that maps slot 6 to nameAndVersion.
         */
        override val title: String @Composable get() = LocalI18n.current.tra((strings[3]), ((strings[6] to toolVersion.nameAndVersion)))
        private companion object {
            private val strings: Array<String> = decodeStrings()

            // Decodes the string table of this screen, made of two encoded blocks.
            @Suppress("UNCHECKED_CAST")
            private fun decodeStrings(): Array<String> {
                // Seven slots. The first block opens with a 7-char chunk at seed 19, and the
                // second opens with a 13-char chunk at seed 14.
                val result = arrayOfNulls<String>(7)
                var count = 0
                var encoded = ""
                var length = encoded.length
                var chunkLength: Char = '\u0007'
                var seed = 19
                var index = -1
                var secondPart = false
                while (true) {
                    index++
                    result[count++] = decodeString(seed, decodeChars(encoded.substring(index, index + chunkLength.code)))
                    index += chunkLength.code
                    if (index < length) {
                        chunkLength = encoded[index]
                    } else if (secondPart) {
                        break
                    } else {
                        encoded = ""
                        length = encoded.length
                        chunkLength = '\r'
                        seed = 14
                        index = -1
                        secondPart = true
                    }
                }
                return result as Array<String>
            }

            // '9' (0x39) matches this table's slot-6 key.
            fun decodeChars(s: String): CharArray {
                val chars = s.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor '9'.code).toChar()
                }
                return chars
            }

            // Worked mask: position 0 in the first block gives 19 xor 0x5f = 0x4c.
            fun decodeString(seed: Int, chars: CharArray): String {
                for (i in chars.indices) {
                    val k = when (i % 7) {
                        0 -> 0x5f
                        1 -> 0x31
                        2 -> 0x2c
                        3 -> 0x53
                        4 -> 0x1e
                        5 -> 0x3f
                        else -> 0x39
                    }
                    chars[i] = (chars[i].code xor (seed xor k)).toChar()
                }
                return String(chars).intern()
            }
        }
    }

    /** What's new in an app update. */
    class WhatsNewInApp(val updateInfo: UpdateInfo) : Screen() {
        /**
         * The id is slot 2 plus updateInfo.nameAndVersion. The title hands slot 3 to tra, with a
         * pair that maps slot 0 to the same name.
         */
        override val id: String get() = strings[2] + updateInfo.nameAndVersion
        override val title: String @Composable get() = LocalI18n.current.tra((strings[3]), ((strings[0] to updateInfo.nameAndVersion)))
        private companion object {
            private val strings: Array<String> = decodeStrings()

            // Decodes the string table of this screen, made of two encoded blocks.
            @Suppress("UNCHECKED_CAST")
            private fun decodeStrings(): Array<String> {
                // Five slots. The first block opens with a 7-char chunk at seed 18, and the second
                // opens with a 25-char chunk at seed 49.
                val result = arrayOfNulls<String>(5)
                var count = 0
                var encoded = ""
                var length = encoded.length
                var chunkLength: Char = '\u0007'
                var seed = 18
                var index = -1
                var secondPart = false
                while (true) {
                    index++
                    result[count++] = decodeString(seed, decodeChars(encoded.substring(index, index + chunkLength.code)))
                    index += chunkLength.code
                    if (index < length) {
                        chunkLength = encoded[index]
                    } else if (secondPart) {
                        break
                    } else {
                        encoded = ""
                        length = encoded.length
                        chunkLength = '\u0019'
                        seed = 49
                        index = -1
                        secondPart = true
                    }
                }
                return result as Array<String>
            }

            // '+' (0x2b) matches this table's slot-6 key.
            fun decodeChars(s: String): CharArray {
                val chars = s.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor '+'.code).toChar()
                }
                return chars
            }

            // Worked mask: position 4 in the second block gives 49 xor 0x75 = 0x44.
            fun decodeString(seed: Int, chars: CharArray): String {
                for (i in chars.indices) {
                    val k = when (i % 7) {
                        0 -> 0x22
                        1 -> 0x5
                        2 -> 0x53
                        3 -> 0x35
                        4 -> 0x75
                        5 -> 0x29
                        else -> 0x2b
                    }
                    chars[i] = (chars[i].code xor (seed xor k)).toChar()
                }
                return String(chars).intern()
            }
        }
    }

    /** What's new in the current app version. */
    class WhatsNewInCurrentApp(val updateInfo: UpdateInfo) : Screen() {
        /**
         * The id is slot 3 plus updateInfo.nameAndVersion. The title hands slot 1 to tra, with a
         * pair that maps slot 2 to the same name.
         */
        override val id: String get() = strings[3] + updateInfo.nameAndVersion
        override val title: String @Composable get() = LocalI18n.current.tra((strings[1]), ((strings[2] to updateInfo.nameAndVersion)))
        private companion object {
            private val strings: Array<String> = decodeStrings()

            // Decodes the string table of this screen, made of two encoded blocks.
            @Suppress("UNCHECKED_CAST")
            private fun decodeStrings(): Array<String> {
                // Five slots. The first block opens with a 28-char chunk at seed 31, and the
                // second opens with a 14-char chunk at seed 45.
                val result = arrayOfNulls<String>(5)
                var count = 0
                var encoded = ""
                var length = encoded.length
                var chunkLength: Char = '\u001c'
                var seed = 31
                var index = -1
                var secondPart = false
                while (true) {
                    index++
                    result[count++] = decodeString(seed, decodeChars(encoded.substring(index, index + chunkLength.code)))
                    index += chunkLength.code
                    if (index < length) {
                        chunkLength = encoded[index]
                    } else if (secondPart) {
                        break
                    } else {
                        encoded = ""
                        length = encoded.length
                        chunkLength = '\u000e'
                        seed = 45
                        index = -1
                        secondPart = true
                    }
                }
                return result as Array<String>
            }

            // 0x1e matches this table's slot-6 key.
            fun decodeChars(s: String): CharArray {
                val chars = s.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor '\u001e'.code).toChar()
                }
                return chars
            }

            // Worked mask: position 3 in the first block gives 31 xor 0x53 = 0x4c.
            fun decodeString(seed: Int, chars: CharArray): String {
                for (i in chars.indices) {
                    val k = when (i % 7) {
                        0 -> 0x20
                        1 -> 0x17
                        2 -> 0x3
                        3 -> 0x53
                        4 -> 0x7a
                        5 -> 0x41
                        else -> 0x1e
                    }
                    chars[i] = (chars[i].code xor (seed xor k)).toChar()
                }
                return String(chars).intern()
            }
        }
    }

    /**
     * Not back-navigable and needs no string table. The id is the message itself, so two modals
     * with the same message share an id, and the title is a constant literal.
     */
    class ModalAction(val message: String) : Screen(canGoBack = false) {
        override val id: String get() = message
        override val title: String @Composable get() = ""
    }
}
