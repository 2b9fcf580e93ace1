/*
 * Receives messages from a second application instance, URLs and command line arguments, and sends
 * each to the enterprise auth manager, the protocol handler or the window callback. A
 * second-instance message is split into lines and a regex, and the resulting arguments go through
 * handleCommandLineArguments. Handler calls run as coroutines on Dispatchers.Default. The
 * companion object decodes the string tables that these methods read when the class is
 * initialised.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.protocolhandler.JetBrainsProtocolHandler
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthManager
import com.jetbrains.toolbox.entry.AppNativeApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import kotlin.coroutines.CoroutineContext

/**
 * Handles messages from a second application instance, URLs and command line arguments
 */
class NativeApi(
        private val shouldExit: Boolean,
        private val enterpriseIntelliJAuthManager: EnterpriseIntelliJAuthManager,
        private val protocolHandler: JetBrainsProtocolHandler,
        private val showWindow: () -> Unit
) : AppNativeApi, CoroutineScope {

    private val spaceNotInQuotes = Regex(strings[0])

    /**
     * The getter builds a new SupervisorJob on every access, so each launch gets its own parent
     * job rather than one shared job.
     */
    override val coroutineContext: CoroutineContext
        get() = SupervisorJob() + Dispatchers.Default

    override fun handleMessageFromSecondInstance(message: String) {
        Logger.info(strings[2] + message)
        // The message must contain a newline: with only one part, the destructuring throws. Only
        // the second part is split into arguments.
        val (cwd, jsonArgs) = message.split("\n")
        // Passing true means a message with no real arguments still brings the window up.
        handleCommandLineArguments(spaceNotInQuotes.split(jsonArgs), true)
    }

    override fun handleUrl(url: String) {
        launch {
            protocolHandler.handle(url)
        }
    }

    override fun openWindow() {
        showWindow.invoke()
    }

    override fun shouldExitAfterInit(): Boolean = shouldExit

    /**
     * Drops the first and last characters when the string has at least two and passes both edge
     * checks; shorter strings are returned unchanged.
     */
    private fun String.unquote(): String {
        return if (length >= 2 && this.startsWith("") && this.endsWith(""))
            this.substring(1, this.length - 1)
        else this
    }

    /**
     * @param args the command line arguments
     */
    fun handleCommandLineArguments(args: List<String>, fromSecondInstance: Boolean) {
        // An enterprise auth request takes priority: it is handled alone, and every other argument
        // is ignored.
        val commandLine = CommandLine(args.map { it.unquote() }.toTypedArray())
        val authRequest = commandLine.enterpriseAuthRequest
        if (authRequest != null) {
            launch {
                enterpriseIntelliJAuthManager.handleCommand(authRequest)
            }
            return
        }
        // The first remaining element is treated as the leading argument and is dropped below, so
        // only later entries reach the protocol handler.
        val filteredArguments = args.filter { argument -> argument.isNotEmpty() && argument != strings[3] && !argument.startsWith("") }
        // For example, a filtered list of two entries skips this branch, and the second entry is
        // handled as a URL.
        if (filteredArguments.size <= 1 && !args.contains(strings[10])) {
            if (fromSecondInstance) {
                showWindow()
            }
        } else {
            // Each argument gets its own coroutine, so the handling order is not guaranteed.
            filteredArguments.drop(1)
                    .forEach {
                        launch {
                            protocolHandler.handle(it.replace("", "").replace(" ", argumentStrings[1]))
                        }
                    }
        }
    }

    companion object {
        // The strings are stored encoded and decoded chunk by chunk when the class is initialised.
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            // The first segment fills slots from zero, and the second continues at the index it
            // returns.
            val table = arrayOfNulls<String>(12)
            val next = decodeSegment("", 0x1c, table, 0) { decodeString(121, it) }
            decodeSegment("", 10, table, next) { decodeString(60, it) }
            table as Array<String>
        }

        @Suppress("UNCHECKED_CAST")
        private val argumentStrings: Array<String> = run {
            val table = arrayOfNulls<String>(2)
            decodeSegment("", 0x2f, table, 0) { decodeArgumentString(69, it) }
            table as Array<String>
        }

        /**
         * Splits [encoded] into chunks; the first chunk has [firstLength] chars, every following chunk
         * is preceded by a char holding its length. Returns the next free index of [into].
         */
        private fun decodeSegment(encoded: String, firstLength: Int, into: Array<String?>, start: Int, decode: (String) -> String): Int {
            // Position starts at -1 so the increment lands on zero for the first chunk and skips
            // the length char before each later chunk. For example, with firstLength 3, chars 0..2
            // form chunk one, char 3 gives the next length, and that chunk starts at 4.
            var index = start
            var chunkLength = firstLength
            var position = -1
            while (true) {
                position++
                into[index++] = decode(encoded.substring(position, position + chunkLength))
                position += chunkLength
                if (position >= encoded.length) {
                    return index
                }
                chunkLength = encoded[position].code
            }
        }

        /**
         * Each char is XORed with seed XOR a key picked by its index mod 7. A one-char chunk gets
         * one extra XOR first. The result is interned.
         */
        private fun decodeString(seed: Int, encoded: String): String {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2f).toChar()
            }
            for (i in chars.indices) {
                val key = when (i % 7) {
                    0 -> 70
                    1 -> 119
                    2 -> 116
                    3 -> 41
                    4 -> 90
                    5 -> 85
                    else -> 47
                }
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }

        private fun decodeArgumentString(seed: Int, encoded: String): String {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 4).toChar()
            }
            for (i in chars.indices) {
                val key = when (i % 7) {
                    0 -> 14
                    1 -> 103
                    2 -> 52
                    3 -> 122
                    4 -> 10
                    5 -> 22
                    else -> 4
                }
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
