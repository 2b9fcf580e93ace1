/*
 * Removes an installed target described by AnalysisResult and reports progress through
 * ActionSession. removeTarget checks that the install location exists, then passes it through the
 * shared PathSanitizer, which may refuse when the target is in use or, on Windows, rename it.
 * Targets with isDetected false are deleted from disk. Detected ones are handled by platform: the
 * build-version executable runs on Windows, a command with a fallback runs on macOS, and
 * installPath is deleted on Linux. All message text comes from a string table unpacked once in the
 * companion object.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class FileRemover(
    private val config: AnalysisResult,
    private val log: ActionSession
) {
    fun removeTarget() {
        log.setTitle("${strings[4]}${config.settings.productName}")
        val installDir: String = config.channelInfo.installLocation
        val verifyDir = File(installDir)
        if (!verifyDir.exists()) {
            ErrorReporter.throwAggregate(strings[21] + config.settings.displayName + strings[0]);
        }
        // On Windows with isDetected false, preparePath returns a renamed directory, so later
        // steps use this value rather than installDir. Any failure goes to throwAggregate with the
        // settings' error prefix.
        val usableInstallDir: String = try {
            sanitizer.preparePath(installDir, config.isDetected)
        }
        catch(ex: Throwable) {
            ErrorReporter.throwAggregate(config.settings.errorPrefix + ex.message)
        }
        // When the target is not detected, the directory tree is deleted. If that fails, the
        // parent is removed only when it lists no entries. A null listing compares unequal to
        // true, so the parent is deleted in that case too.
        if (!config.isDetected) {
            try {
                FileUtils.deleteRecursively(File(usableInstallDir));
            } catch (ex: Throwable) {
                val parentDir = File(usableInstallDir).parentFile;
                if (parentDir.list()?.isNotEmpty() == true) return
                FileUtils.deleteRecursively(parentDir)
            }
            return
        }
        // On Windows with a null buildVersion, only a log line is written. Control then passes the
        // macOS and Linux branches and reaches the final throwAggregate.
        if (FeatureFlags.PlatformInfo.isWindows() && config.buildVersion == null) {
            W7.i.d(strings[18] + config.homeDirectory);
        }
        val buildVersionDir: String? = config.buildVersion;
        // buildVersion is run with no arguments. A failure is only logged, and the method returns
        // either way.
        if (FeatureFlags.PlatformInfo.isWindows() && buildVersionDir != null) {
            val msg = strings[5];
            try {
                ShellExecutor.runWithTimeout(File(buildVersionDir), emptyList())
            } catch (ex: Throwable) {
                W7.i.d(ex, msg + ex.message);
            }
            return
        }
        val listenerUri = config.installPath
        if (FeatureFlags.PlatformInfo.isMac()) {
            try{
                ShellExecutor.runWithTimeout(File(strings[7]), listOf(strings[3], listenerUri))
            } catch (ex: Throwable) {
                W7.i.c(ex, strings[10] + listenerUri + strings[9] + ex.message)
                // installPath is spliced between table entries into one argument for the fallback
                // command. A path containing a backslash or either quote character therefore skips
                // the fallback with a log line.
                if (listenerUri.contains('\\') || listenerUri.contains('\'') || listenerUri.contains('"')) {
                    W7.i.d(strings[8] + listenerUri + strings[1])
                    return
                }
                val nonceToken =
                    strings[15] + listenerUri + "";

                val listenerId = strings[17] + nonceToken + strings[20];
                try {
                    ShellExecutor.runWithTimeout(File(strings[13]), listOf(strings[12], listenerId))
                } catch (ex2: Throwable) {
                    W7.i.d(
                        ex2,
                        strings[6] + listenerUri + strings[11] + ex2.message
                    );
                }
            }
            return
        }
        // Linux deletes installPath itself, not the sanitized install directory.
        if (FeatureFlags.PlatformInfo.isLinux()) {
            FileUtils.deleteRecursively(File(listenerUri));
            return
        }
        ErrorReporter.throwAggregate(config.settings.errorPrefix + strings[2]);
    }

    companion object {
        val sanitizer: PathSanitizer = PathSanitizer()
        private val strings: Array<String>
        init {
            // Unpacks the string table from two segments, each a run of length-prefixed chunks
            val array = arrayOfNulls<String>(22)
            var chunks = ""
            var unpackedIndex = 0
            var encodedSize = chunks.length
            // The first chunk of each segment has no length prefix, so its length is preset (15,
            // then 31). i starts at -1 because every pass first steps over one prefix character.
            var i = -1
            var chunkSize = 15
            var revealKey = 62
            var secondSegment = false

            while (true) {
                i++
                val temp = chunks.substring(i, i + chunkSize)
                val partialText = prepareChars(temp)
                val decryptedText = decodeString(revealKey, partialText)
                array[unpackedIndex] = decryptedText
                unpackedIndex++
                i += chunkSize
                // Example: the first chunk covers 0..14 and i becomes 15. If 15 lies inside the
                // segment, the char at 15 gives the next length n, and the next pass reads 16 to
                // 16+n.
                if (i < encodedSize) {
                    chunkSize = chunks[i].code
                    continue
                }
                if (secondSegment) {
                    break
                }
                chunks = ""
                encodedSize = chunks.length
                i = -1
                chunkSize = 31
                revealKey = 75
                secondSegment = true
            }

            strings = array as Array<String>
        }

        private fun prepareChars(temp: String): CharArray {
            val partialText = temp.toCharArray()
            if (partialText.size < 2) {
                partialText[0] = (partialText[0].code xor 0x33).toChar()
            }
            return partialText
        }

        /**
         * Each char is XORed in place with revealKey combined with a mask chosen by index modulo
         * 7. For example, index 9 uses mask 112, so with key 62 the char is XORed with 78. The
         * result is interned.
         */
        private fun decodeString(revealKey: Int, partialText: CharArray): String {
            var index = 0
            while (index < partialText.size) {
                val ent = partialText[index]
                val mask = when (index % 7) {
                    0 -> 26
                    1 -> 121
                    2 -> 112
                    3 -> 59
                    4 -> 99
                    5 -> 79
                    else -> 51
                }
                partialText[index] = (ent.code xor (revealKey xor mask)).toChar()
                index++
            }
            return String(partialText).intern()
        }
    }
}
