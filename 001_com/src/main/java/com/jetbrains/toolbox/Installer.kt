/*
 * Rebuilds an installed tool inside a target directory and then runs a list of patches against
 * that copy. install wipes the target, copies the tool's install path into it, finds the channel
 * subfolder inside the copy, notifies every hook, then calls applyPatch for each patch in list
 * order. applyPatch checks the patch and builds a command line by substituting three path
 * placeholders. It runs that command with stdout and stderr handlers built from the patch's word
 * lists, then verifies the files the patch metadata expects. Problems are reported through
 * ErrorThrower.fail, and all log and error text comes from a table filled once in the companion's
 * init block.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.PatchInfo
import com.jetbrains.toolbox.serialization.ProductPage
import java.io.File
import kotlin.jvm.internal.Ref
import org.tinylog.kotlin.Logger

class Installer(
    private val product: InstalledTool,
    private val patches: List<Pair<PatchInfo, File>>,
    private val targetDir: File,
    private val hooks: List<ItemHandler>
) {

    companion object {
        /**
         * Message table with 37 slots, shared by all instances; every use reads it by a fixed
         * index.
         */
        private val strings: Array<String>

        // Decodes the message table from two encoded blocks of length-prefixed chunks.
        init {
            val stringTable = arrayOfNulls<String>(37)
            var tableIndex = 0
            var encoded = ""
            var encodedLength = encoded.length
            var chunkLength = '4'.code
            var currentIndex = -1
            var mask = 55
            var secondBlock = false

            // Each pass reads the chunk that starts just after currentIndex and stores its decoded
            // form. The char right after that chunk gives the next chunk's length. When the first
            // block runs out, the loop switches to the second block with its own length and mask,
            // and it stops when that block runs out too.
            while (true) {
                currentIndex++
                val chunk = encoded.substring(currentIndex, currentIndex + chunkLength)
                stringTable[tableIndex++] = decodeString(mask, decodeChars(chunk))
                currentIndex += chunkLength
                if (currentIndex < encodedLength) {
                    chunkLength = encoded[currentIndex].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                encoded = ""
                encodedLength = encoded.length
                chunkLength = 17
                currentIndex = -1
                mask = 63
                secondBlock = true
            }

            strings = @Suppress("UNCHECKED_CAST") (stringTable as Array<String>)
        }
    }

    fun install() {
        Logger.a(strings[29] + product + strings[12])

        val installedToolDir = File(product.installPath)

        // The copy source is the install path, so letting the target equal it would delete the
        // source before copying.
        if (installedToolDir == targetDir) {
            ErrorThrower.fail(strings[16])
        }

        val deleteMessage = strings[18]
        try {
            FileUtils2.deleteDirectory(targetDir)
        } catch (e: Throwable) {
            ErrorThrower.fail(deleteMessage + strings[23] + e.message, e)
        }

        FileUtils2.copyDirectory(installedToolDir, targetDir)

        // Channel path relative to the install path; for example, channel /opt/t/ch under
        // installPath /opt/t gives ch, so mergedToolDir names the same subfolder inside the copy.
        val baseSchema = product.channel.toRelativeString(File(product.installPath))
        Logger.a(strings[34] + baseSchema)

        val mergedToolDir = File(targetDir, baseSchema)
        Logger.a(strings[11] + mergedToolDir)

        val localEntry = LocalAppEntry(this, mergedToolDir)

        // Hooks receive an entry for the copied tool before any patch runs.
        for (hook in hooks) {
            hook.onBaseImageRemoved(localEntry)
        }

        Logger.a(strings[32] + patches + strings[19] + targetDir + strings[9] + mergedToolDir)

        for ((patchInfo, patchFile) in patches) {
            applyPatch(mergedToolDir, patchInfo, patchFile)
        }
    }

    /**
     * Handles one patch against appPath: validate it, resolve the install directory, build and run
     * its command, then verify the files it should produce.
     */
    private fun applyPatch(appPath: File, patch: PatchInfo, patchFile: File) {
        Logger.a(strings[33] + patch)

        val checkMessage = strings[35]
        try {
            ImageInstaller.checkPatch(patch)
        } catch (e: Throwable) {
            ErrorThrower.fail(checkMessage + strings[31] + e.message, e)
        }

        val installDirMessage = strings[15] + product
        val installDir: File = try {
            ImageInstaller.resolveInstallDir(product, product.channel)
        } catch (e: Throwable) {
            ErrorThrower.fail(installDirMessage + strings[23] + e.message, e)
        }

        val args = mutableListOf<String>()
        // Canonical paths give the external command absolute locations that do not depend on its
        // working directory.
        val absolutePatchFile = patchFile.canonicalPath
        val absoluteAppPath = appPath.canonicalPath
        val absoluteInstallDir = installDir.canonicalPath

        // Substitute the path placeholders in each command line entry.
        patch.getFileEntries().forEach {
            val replacedEntry = it
                .replace(strings[30], absoluteInstallDir)
                .replace(strings[7], absolutePatchFile)
                .replace(strings[5], absoluteAppPath)
            args.add(replacedEntry)
        }

        // With no entries there is no executable to run, so the patch is logged and failed.
        if (args.isEmpty()) {
            Logger.b(strings[20])
            ErrorThrower.fail(strings[1])
        }

        // The first entry is the executable, the rest are its arguments.
        val scriptPath = args.first()
        // Ref holders let the callback objects share the resolved executable and the argument
        // list.
        val objectRef = Ref.ObjectRef<File>()
        objectRef.element = File(scriptPath)
        args.removeAt(0)

        if (!objectRef.element.isFile) {
            // If the first entry is not an existing file, it is looked up by name; the !! throws
            // NullPointerException when no executable is found.
            objectRef.element = InstallPaths.findExecutable(scriptPath)!!
        }

        // Passed to both callback objects; if it is true once the process has finished, the patch
        // fails.
        val exitedWithError = Ref.BooleanRef()
        exitedWithError.element = false

        val runMessage = strings[8] + patch
        try {
            ProcessRunner.runWithCallbacks(
                objectRef.element,
                args,
                objectRef.element.parentFile,
                createStreamHandler(patch, StreamType.STDOUT, CompletionFlagSetter(this, objectRef, args, patch, exitedWithError)),
                createStreamHandler(patch, StreamType.STDERR, CompletionFlagSetterAlt(this, objectRef, args, patch, exitedWithError))
            )
        } catch (e: Throwable) {
            ErrorThrower.fail(runMessage + strings[23] + e.message, e)
        }

        Logger.a(strings[22] + patch + strings[27])

        if (exitedWithError.element) {
            ErrorThrower.fail(strings[2])
        }

        // Expected files are checked only after the command has run and the error flag is still
        // false.
        extractFiles(patch, appPath)
    }

    /**
     * Chooses ignoredWords for stderr and stopWords for stdout; a null meta, stopWords or list
     * gives an empty list.
     */
    private fun getStreamLines(item: PatchInfo, stream: StreamType): List<String> {
        return when (stream) {
            StreamType.STDERR -> item.meta?.stopWords?.ignoredWords
            StreamType.STDOUT -> item.meta?.stopWords?.stopWords
        } ?: emptyList()
    }

    /**
     * Each word is inserted unescaped, so it is read as a regular expression. For example, words
     * error and fatal become (error)|(fatal), which is matched ignoring case. With no words,
     * NonNullStringChecker is returned instead of a matcher.
     */
    private fun createStreamHandler(
        item: PatchInfo,
        stream: StreamType,
        callback: () -> Unit
    ): (String) -> Unit {
        val streamLines = getStreamLines(item, stream)

        if (streamLines.isEmpty()) {
            return NonNullStringChecker as (String) -> Unit
        }

        var combinedPattern = ""
        streamLines.forEach { word ->
            if (combinedPattern.isNotEmpty()) {
                combinedPattern += "|"
            }
            combinedPattern = combinedPattern + '(' + word + ')'
        }

        Logger.a(strings[26] + stream + ' ' + combinedPattern)

        return NonBlankLogger(Regex(combinedPattern, RegexOption.IGNORE_CASE), callback) as (String) -> Unit
    }

    private fun getExpectedFiles(item: PatchInfo): List<Pair<String, ProductPage>> {
        // Pairs each metadata entry's title with the entry itself; a null meta or entries gives an
        // empty list.
        return item.meta?.entries?.map { it.title to it } ?: emptyList()
    }

    /**
     * Checks every expected file rather than stopping at the first problem. A missing file is
     * logged, verification is still attempted, and any error sets hasErrors, so a single failure
     * is raised at the end.
     */
    private fun extractFiles(patch: PatchInfo, appPath: File) {
        var hasErrors = false

        getExpectedFiles(patch).forEach { (fileName, contents) ->
            val file = File(appPath, fileName)

            if (!file.isFile) {
                Logger.b(strings[36] + file.absolutePath + strings[25])
                hasErrors = true
            }

            try {
                ArtifactVerifier.verify(contents, file)
            } catch (e: Throwable) {
                Logger.c(e, strings[14] + file.absolutePath + strings[24] + e.message)
                hasErrors = true
            }
        }

        if (hasErrors) {
            ErrorThrower.fail(strings[0])
        }
    }
}

/**
 * Only a one-char input is changed, by XOR with a fixed value; longer input comes back as is.
 */
private fun decodeChars(encoded: String): CharArray {
    val chars = encoded.toCharArray()
    if (chars.size < 2) {
        chars[0] = chars[0].code.xor(25).toChar()
    }
    return chars
}

/**
 * XORs each char in place with mask XOR a key chosen by the char's position modulo 7, so the keys
 * repeat every seven chars, then returns the interned String.
 */
private fun decodeString(mask: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val charCode = chars[i].code
        val keyValue = when (i % 7) {
            0 -> 80
            1 -> 51
            2 -> 61
            3 -> 30
            4 -> 113
            5 -> 35
            else -> 25
        }
        chars[i] = charCode.xor(mask.xor(keyValue)).toChar()
    }
    return String(chars).intern()
}
