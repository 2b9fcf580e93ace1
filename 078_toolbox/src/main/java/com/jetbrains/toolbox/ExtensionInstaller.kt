/*
 * Copies a project tree into a target directory, then runs one external tool for each app entry
 * and fails the install if the tool or the packages it should produce don't check out. install
 * drives the work: copyTree empties and refills the target, then installComponent runs once per
 * pair, in list order. installComponent builds the tool's command line from the app's settings and
 * watches its stdout and stderr through regex filters that share a failure flag. It ends by
 * calling extractEntries to check the expected package files. Every error goes through
 * ExceptionThrower.throwAll, which must return Nothing because `srcEntryFile` is read after its
 * catch block, so the first failure ends the whole install.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.internal.Ref
import java.io.File
import org.tinylog.a.W7

/**
 * `pairs` holds each app's settings together with the utility root substituted into its arguments;
 * `listeners` are told about the destination once it has been copied.
 */
class ExtensionInstaller(private val project: ProductDescriptor,
                         private val pairs: List<Pair<AppInfoLite, File>>,
                         private val targetDir: File,
                         private val listeners: List<AbstractPackageHandler>
) {
    companion object {
        /**
         * Holds 43 entries that the code reads by fixed index, for log text, error text, JSON keys
         * and argument placeholders.
         */
        private val strings: Array<String>

        // Decodes the string table used by this class.
        init {
            val decoded = arrayOfNulls<String>(43)
            var count = 0
            var data = ""
            var length = "".length
            var chunk = '\u001d'.code
            var index = -1
            // Each piece is preceded by a char whose code gives the piece's length. Pieces from
            // the first source use key 55; once that source runs out, the loop switches to a
            // second source with key 20 and stops when that one ends.
            outer@ while (true) {
                var key = 55
                index++
                var piece = data.substring(index, index + chunk)
                var stage = -1
                while (true) {
                    val value = unscrambleString(key, prepareChars(piece))
                    if (stage == 0) {
                        decoded[count++] = value
                        index += chunk
                        if (index < length) {
                            chunk = data[index].code
                        } else {
                            break@outer
                        }
                    } else {
                        decoded[count++] = value
                        index += chunk
                        if (index < length) {
                            chunk = data[index].code
                            continue@outer
                        }
                        data = ""
                        length = "".length
                        chunk = '\u0006'.code
                        index = -1
                    }
                    key = 20
                    index++
                    piece = data.substring(index, index + chunk)
                    stage = 0
                }
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        /**
         * One instance is shared by every installer and is used both to check an app's patch and
         * to find the project's entry file.
         */
        val companion = LocalFileValidator()

        /**
         * Only a piece shorter than two chars gets this extra XOR on its first char before
         * unscrambleString runs.
         */
        private fun prepareChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x48).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with the key XORed with a mask picked by position mod 7. For example,
         * position 9 uses mask 82, and with key 55 the char is XORed with 101. The result is
         * interned.
         */
        private fun unscrambleString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 123
                    1 -> 1
                    2 -> 82
                    3 -> 81
                    4 -> 123
                    5 -> 39
                    else -> 72
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun install() {

        W7.i.a(strings[37] + project + strings[24])
        val projectDir = File(project.getPath())
        // This is a plain path comparison; if the paths were equal, copyTree would delete the
        // source before copying it.
        if (projectDir == targetDir) {
            ExceptionThrower.throwAll(strings[8])
        }
        copyTree(projectDir, targetDir)
        W7.i.a(strings[26] + pairs + strings[14] + targetDir)
        for (p in pairs) {
            installComponent(p.first, p.second)
        }
    }

    /**
     * The destination is deleted first so the copy starts empty. Listeners' onCleanup runs only
     * after the copy, in list order.
     */
    private fun copyTree(source: File, destination: File) {
        try {
            FileUtils.deleteFile(destination)
        } catch (t: Throwable) {
            ExceptionThrower.throwAll(strings[23] + strings[17] + t.message, t)
        }
        FileUtils.copyTree(source, destination)
        for (handler in listeners) {
            handler.onCleanup(destination)
        }
    }

    private fun installComponent(appInfo: AppInfoLite, utilityRoot: File) {
        W7.i.a(strings[36] + appInfo)
        try {
            companion.checkPatch(appInfo)
        } catch (t: Throwable) {
            ExceptionThrower.throwAll(strings[4] + strings[28] + t.message, t)
        }
        // Re-roots the project directory under the target. If the path is /w/p and the directory
        // is /w/p/sub, this gives "sub", so the component root becomes targetDir/sub.
        val componentPath = project.getDirectory().toRelativeString(File(project.getPath()))
        W7.i.a(strings[2] + componentPath)
        val componentRoot = File(targetDir, componentPath)
        W7.i.a(strings[3] + componentRoot)
        val srcEntryFile: File
        val resolveMessage = strings[21] + project
        try {
            srcEntryFile = companion.resolveItemFileFor(project, project.getDirectory())
        } catch (t: Throwable) {
            ExceptionThrower.throwAll(resolveMessage + strings[17] + t.message, t)
        }

        val patchConfig = appInfo.getSettingsNode()

        val arguments = ArrayList<String>()
        // Canonical paths stand in for the placeholders. They are replaced in order (entry file,
        // utility root, project root), so placeholder text inside an earlier path would be
        // replaced again.
        val patchedUtilityRoot = utilityRoot.canonicalPath
        val patchedProjectRoot = componentRoot.canonicalPath
        val patchedSrcEntryFile = srcEntryFile.canonicalPath
        for (node in JsonDsl.asArray(patchConfig.a(strings[5]))) {
            val arg = JsonDsl.getString(node)
            val patchedArg1 = arg.replace(strings[18], patchedSrcEntryFile)
            val patchedArg2 = patchedArg1.replace(strings[25], patchedUtilityRoot)
            val patchedArg3 = patchedArg2.replace(strings[16], patchedProjectRoot)
            arguments.add(patchedArg3)
        }
        if (arguments.isEmpty()) {
            W7.i.c(strings[9])
            ExceptionThrower.throwAll(strings[15])
        }
        // The first argument is the program and is removed from the list. If it isn't an existing
        // file, it is looked up on the PATH, and `!!` throws if that lookup returns null.
        val executable = arguments.first()
        var binary = Ref.ObjectRef<File>()
        binary.element = File(executable)
        arguments.removeAt(0)
        if (!binary.element.isFile()) {
            binary.element = AppPaths.findOnPath(executable)!!
        }
        // The flag and the binary ref are shared with both output handlers; the flag is read once
        // executeWithCallbacks returns.
        val failed = Ref.BooleanRef()
        val callback = strings[7] + appInfo
        try {
            // The tool runs with its working directory set to the directory that holds the binary.
            ProcessManager.executeWithCallbacks(binary.element, arguments, binary.element.getParentFile(),
                    createOutputFilter(appInfo, StreamType.STDOUT, ProcessOutputHandler(this, binary, arguments, appInfo, failed)),
                    createOutputFilter(appInfo, StreamType.STDERR, ProcessErrorHandler(this, binary, arguments, appInfo, failed)))
        } catch (t: Throwable) {
            ExceptionThrower.throwAll(callback + strings[17] + t.message, t)
        }
        W7.i.a(strings[20] + appInfo + strings[0])
        if (failed.element) {
            ExceptionThrower.throwAll(strings[6])
        }
        extractEntries(appInfo, componentRoot)
    }

    private fun getRootEntry(appInfo: AppInfoLite): fR {
        return JsonDsl.asObject(appInfo.getSettingsNode().a(strings[10]))
    }

    private fun getStreamLines(appInfo: AppInfoLite, streamType: StreamType): List<String> {
        val rawValues = JsonDsl.asObject(getRootEntry(appInfo).a(strings[39]))
        val jsonArray = when (streamType) {
            StreamType.STDOUT -> JsonDsl.asArray(rawValues.a(strings[41]))
            StreamType.STDERR -> JsonDsl.asArray(rawValues.a(strings[12]))
        }
        val array = ArrayList<String>()
        for (item in jsonArray) {
            array.add(JsonDsl.getString(item))
        }
        return array
    }

    /**
     * Joins the configured patterns into one case-insensitive alternation, so ["a","b"] becomes
     * "(a)|(b)". Patterns are inserted raw, so their regex metacharacters stay active. An empty
     * list returns NonNullChecker and no regex is built.
     */
    private fun createOutputFilter(appInfo: AppInfoLite, streamType: StreamType, completionCallback: () -> Unit): (line: String) -> Unit {
        val lines = getStreamLines(appInfo, streamType)
        if (lines.isEmpty())
            return NonNullChecker
        val pattern = StringBuilder()
        for (line in lines) {
            if (!pattern.isEmpty()) {
                pattern.append("|")
            }
            pattern.append("($line)")
        }
        W7.i.a(strings[40] + streamType + ' ' + pattern)
        return NonBlankMessageLogger(Regex(pattern.toString(), RegexOption.IGNORE_CASE), completionCallback)
    }

    /**
     * Pairs each entry's name field with its object, keeping order and duplicates, and drops
     * entries whose name is empty.
     */
    private fun listEntries(appInfo: AppInfoLite): List<Pair<String, fR>> {
        val jsonArray = JsonDsl.asArray(getRootEntry(appInfo).a(strings[1]))
        val stringToObject = ArrayList<Pair<String, fR>>()
        for (jsonObject in jsonArray) {
            val node = JsonDsl.asObject(jsonObject)
            stringToObject.add(Pair(JsonDsl.getString(node.a(strings[32])), node))
        }
        val list: MutableList<Pair<String, fR>> = ArrayList()
        for (pair in stringToObject) {
            if (pair.first.isEmpty()) {
                continue
            }
            list.add(pair)
        }
        return list
    }

    /**
     * Every entry is checked before anything is thrown, so all problems get logged. A missing file
     * is flagged, but verifyPackage is still called for it.
     */
    private fun extractEntries(appInfo: AppInfoLite, componentDir: File) {
        var problemsFound = false
        for (pair in listEntries(appInfo)) {
            val packageFile = File(componentDir, pair.first)
            if (!packageFile.isFile()) {
                W7.i.c(strings[31] + packageFile.getAbsolutePath() + strings[19])
                problemsFound = true
            }
            try {
                ArchiveVerifier.verifyPackage(pair.second, packageFile)
            } catch (t: Throwable) {
                W7.i.c(t, strings[38] + packageFile.getAbsolutePath() + strings[11] + t.message)
                problemsFound = true
            }
        }
        if (problemsFound) {
            ExceptionThrower.throwAll(strings[42])
        }
    }
}
