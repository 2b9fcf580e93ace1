/*
 * Installs a list of components into an output directory. First the output directory is replaced
 * by a fresh copy of the installed tool's directory. Then each component in turn is verified, and
 * a command line is built from its configured arguments with path placeholders filled in. That
 * command is run while stdout and stderr lines are matched against configured patterns, and
 * afterwards the component's configured entries are written into the copied tree. Failures at each
 * step go to ThrowUtils.throwWrapped with a message and the cause, and log texts and config keys
 * come from the companion string table.
 */
package com.jetbrains.toolbox

import com.lib.config.model.json.ConfigArray
import com.lib.config.model.json.ConfigDocument
import java.io.File
import kotlin.jvm.internal.Ref
import org.tinylog.kotlin.Logger

/**
 * Holds the inputs for one installation run; nothing happens until execute is called, and targets
 * are handled in list order.
 */
class PackageInstaller2(
    /**
     * The current installed tool.
     */
    private val config: InstalledTool,
    /**
     * The components to install, each with its target file.
     */
    private val targets: List<Pair<ConfigWrapper, File>>,
    /**
     * The output directory.
     */
    private val outputDir: File,
    /**
     * The item listeners.
     */
    private val listeners: List<AbstractItemListener>,
) {
    /**
     * Performs the installation of the given components.
     */
    fun execute() {
        Logger.Za(strings[37] + this.config + strings[33])
        val file = File(this.config.path)
        // The output directory must differ from the tool's own directory, because copyTo deletes
        // its target before copying from the source.
        if (file == this.outputDir) {
            ThrowUtils.throwWrapped(strings[39])
        }
        // The copy must come before the component loop, since each component's install directory
        // is resolved inside outputDir.
        this.copyTo(file, this.outputDir)
        Logger.Za(strings[14] + this.targets + strings[16] + this.outputDir)
        for (target in this.targets) {
            this.installComponent(target.first, target.second)
        }
    }

    /**
     * Deletes the whole target, copies source into it, then gives every listener the new copy to
     * clean up; only a failed delete is wrapped here, while copy errors propagate as thrown.
     */
    private fun copyTo(source: File, target: File) {
        val errorMessage = strings[40]
        try {
            FileUtils.delete(target)
        } catch (error: Throwable) {
            ThrowUtils.throwWrapped(errorMessage + strings[8] + error.message, error)
        }

        FileUtils.copyTo(source, target)

        for (listener in this.listeners) {
            listener.cleanUp(target)
        }
    }

    private fun installComponent(component: ConfigWrapper, targetFile: File) {
        Logger.Za(strings[26] + component)
        val verifyMessage = strings[32]
        try {
            // Verification runs before any path is resolved or any process is started.
            tryVerify(component)
        } catch (error: Throwable) {
            ThrowUtils.throwWrapped(verifyMessage + strings[7] + error.message, error)
        }

        // This is the tool directory's location relative to the tool path; for example, path
        // /opt/tool and directory /opt/tool/app give "app", so installDir becomes outputDir/app,
        // the matching place inside the copy.
        val relativePath: String = this.config.directory.toRelativeString(File(this.config.path))
        Logger.Za(strings[5] + relativePath)
        val installDir = File(this.outputDir, relativePath)
        Logger.Za(strings[1] + installDir)
        val resolveMessage = strings[17] + this.config
        val toolDir: File
        try {
            // toolDir is resolved against the original installed tool, not the copy in outputDir.
            toolDir = resolveTarget(this.config, this.config.directory)
        } catch (error: Throwable) {
            ThrowUtils.throwWrapped(resolveMessage + strings[8] + error.message, error)
        }

        val root = component.rootNode
        val arguments = ArrayList<String>()
        val targetPath = targetFile.canonicalPath
        val installPath = installDir.canonicalPath
        val toolPath = toolDir.canonicalPath

        // Substitutes the known path placeholders in each configured argument
        for (item in asArrayOrEmpty(root.get(strings[19]))) {
            val argument = item.getStringOrDefault()
            val withToolPath = argument.replace(strings[41], toolPath)
            val withTargetPath = withToolPath.replace(strings[11], targetPath)
            val withInstallPath = withTargetPath.replace(strings[2], installPath)
            arguments.add(withInstallPath)
        }

        // An empty argument list leaves no executable to run.
        if (arguments.isEmpty()) {
            Logger.Zb(strings[21])
            ThrowUtils.throwWrapped(strings[20])
        }

        // The first substituted argument names the executable and is removed, so only the rest are
        // passed as process arguments.
        val executablePath = arguments.first()
        val executable = Ref.ObjectRef<File>()
        executable.element = File(executablePath)
        arguments.removeAt(0)

        // When the name is not an existing file, such as a bare command name,
        // AppPaths.resolveExecutable is asked to find it.
        if (!executable.element.isFile) {
            executable.element = AppPaths.resolveExecutable(executablePath)!!
        }

        // This flag is passed to both stream callbacks and is read only after runWithCallbacks
        // returns.
        val errorDetected = Ref.BooleanRef()
        errorDetected.element = false
        val runMessage = strings[18] + component
        try {
            val executableFile = executable.element
            val parentFile = executable.element.parentFile
            // The process is given the executable's parent directory, and each output stream gets
            // its own line handler built from that stream's patterns.
            ProcessFileManager.instance.runWithCallbacks(executableFile, arguments, parentFile,
                this.createLineHandler(component, StreamType.STDOUT, FlagSetter2(this, executable, arguments, component, errorDetected)),
                this.createLineHandler(component, StreamType.STDERR, MarkDoneAction(this, executable, arguments, component, errorDetected)))
        } catch (error: Throwable) {
            ThrowUtils.throwWrapped(runMessage + strings[8] + error.message, error)
        }

        Logger.Za(strings[36] + component + strings[10])
        // Entries are written only when no flagged output line was seen.
        if (errorDetected.element) {
            ThrowUtils.throwWrapped(strings[31])
        }

        this.extractEntries(component, installDir)
    }

    private fun resolveRoot(component: ConfigWrapper): ConfigDocument {
        return asObjectOrEmpty(component.rootNode.get(strings[30]))
    }

    /**
     * Picks the pattern list for the given stream from the component's output node; missing nodes
     * yield an empty list.
     */
    private fun readOutputLines(component: ConfigWrapper, streamType: StreamType): List<String> {
        val outputNode = asObjectOrEmpty(this.resolveRoot(component).get(strings[23]))
        val patterns: ConfigArray = when (streamType) {
            StreamType.STDERR -> asArrayOrEmpty(outputNode.get(strings[27]))
            StreamType.STDOUT -> asArrayOrEmpty(outputNode.get(strings[15]))
        }
        return patterns.map { it.getStringOrDefault() }
    }

    /**
     * Builds a case-insensitive matcher that calls onMatch for matching lines. With no patterns a
     * no-op consumer is returned, so that stream is never flagged.
     */
    private fun createLineHandler(component: ConfigWrapper, streamType: StreamType, onMatch: () -> Unit): (String) -> Unit {
        val patterns = this.readOutputLines(component, streamType)
        if (patterns.isEmpty()) {
            return NoOpStringConsumer.instance
        } else {
            // Joins the configured patterns into one expression of grouped alternatives
            var pattern = ""
            for (alternative in patterns) {
                if (!pattern.isEmpty()) {
                    pattern = pattern + "|"
                }
                pattern = "$pattern($alternative)"
            }
            Logger.Za(strings[42] + streamType + ' ' + pattern)
            return FilteredCallback(Regex(pattern, RegexOption.IGNORE_CASE), onMatch)
        }
    }

    /**
     * Pairs each entry's name value with the whole entry object and drops entries whose name is
     * empty.
     */
    private fun collectEntries(component: ConfigWrapper): List<Pair<String, ConfigDocument>> {
        val items = asArrayOrEmpty(this.resolveRoot(component).get(strings[0]))
        val entries = items.map {
            val entry = asObjectOrEmpty(it)
            entry.get(strings[6]).getStringOrDefault() to entry
        }
        return entries.filter { it.first.isNotEmpty() }
    }

    /**
     * Goes through every entry even after a failure, recording problems, and raises a single
     * wrapped error at the end if any occurred.
     */
    private fun extractEntries(component: ConfigWrapper, dir: File) {
        var failed = false
        for (entry in this.collectEntries(component)) {
            val entryFile = File(dir, entry.first)
            if (!entryFile.isFile) {
                Logger.Zb(strings[4] + entryFile.absolutePath + strings[34])
                failed = true
            }

            try {
                PathWriter.writeEntryToFile(entry.second, entryFile)
            } catch (error: Throwable) {
                Logger.Za(error, strings[29] + entryFile.absolutePath + strings[22] + error.message)
                failed = true
            }
        }

        if (failed) {
            ThrowUtils.throwWrapped(strings[9])
        }
    }

    companion object {
        /**
         * The string constants used in this class.
         */
        private val strings: Array<String> = run {
            // Fills the 43 slots in order. Each chunk's length is read from the character just
            // before it, and each chunk is passed through transformChars with the current key.
            val table = Array(43) { "" }
            var index = 0
            var encoded = ""
            var length = "".length
            var chunkLength = '\t'
            var pos = -1
            outer@ while (true) {
                var key = 97
                pos++
                var chunk = encoded.substring(pos, pos + chunkLength.code)
                var state = -1
                while (true) {
                    val decoded = transformChars(key, toCharBuffer(chunk))
                    if (state == 0) {
                        table[index++] = decoded
                        pos += chunkLength.code
                        if (pos >= length) {
                            break@outer
                        }
                        chunkLength = encoded[pos]
                    } else {
                        table[index++] = decoded
                        pos += chunkLength.code
                        if (pos < length) {
                            chunkLength = encoded[pos]
                            continue@outer
                        }
                        encoded = ""
                        length = "".length
                        chunkLength = '\u000b'
                        pos = -1
                    }
                    key = 21
                    pos++
                    chunk = encoded.substring(pos, pos + chunkLength.code)
                    state = 0
                }
            }
            table
        }

        /**
         * Strings shorter than two characters get one extra XOR with 0xD on their first character
         * before transformChars.
         */
        private fun toCharBuffer(value: String): CharArray {
            val chars = value.toCharArray()

            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xD).toChar()
            }

            return chars
        }

        /**
         * XORs each character with the key combined with a mask chosen by its position modulo 7.
         * The result is interned, so equal strings share one instance.
         */
        private fun transformChars(key: Int, chars: CharArray): String {
            val length = chars.size
            var pos = 0
            while (pos < length) {
                val ch = chars[pos]
                val mask = when (pos % 7) {
                    0 -> 59
                    1 -> 53
                    2 -> 61
                    3 -> 54
                    4 -> 42
                    5 -> 79
                    else -> 13
                }
                chars[pos] = (ch.code xor (key xor mask)).toChar()
                pos++
            }
            return String(chars).intern()
        }
    }
}
