/*
 * Runs an installer for the configured application, choosing how to find it from the source's
 * patch settings: a file named by the patch version inside the install path, an unpacked directory
 * (only when Settings2.isMac holds), or a single matching file (only when Settings2.isWindows
 * holds). install is the one dispatcher, and the three public helpers call it with fixed installer
 * lists. Every strategy ends in runInstaller, which makes a timed run when silent and otherwise a
 * run under the mode from resolveRunMode. Argument lists put the patch's file list before the
 * caller's installers. All message and path text comes from the strings table, decoded once when
 * the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.ExecutionMode.RunAsAdministrator
import com.jetbrains.toolbox.ExecutionMode.RunAsUser
import java.io.File
import kotlin.b.sF
import org.tinylog.a.W7

/**
 * settings supplies the install path, source patch and launch file; environment is read only by
 * resolveRunMode, for a stored run-as choice.
 */
class ApplicationLauncher(private val settings: AppItem, private val environment: FileItemCache) {

    fun install(installers: List<String>,
                silence: Boolean = false,
                resolveAdditionalPackages: Boolean = false,
                envs: Map<String, String> = emptyMap()) {
        W7.i.b(strings[11] + settings.source + strings[18] + settings.installPath + strings[13] + settings.source.describe())

        // Branches are checked in order, so a non-empty patch version wins even when the patch
        // name would also match the directory or single-file cases.
        settings.source.patch.let { patchHour ->
            when {
                patchHour.version != "" -> installFromResolvedFile(
                        patchFileName   = patchHour.version,
                        installers      = installers,
                        silence         = silence,
                        envs            = envs)
                patchHour.name == strings[31] -> installFromDirectory(
                        installers          = installers,
                        silence             = silence,
                        resolveAdditionalPackages = resolveAdditionalPackages,
                        envs                = envs)
                patchHour.name in setOf(strings[17],
                        strings[20]) -> installFromSingleArchive(
                        installers  = installers,
                        silence     = silence,
                        envs        = envs)
                else -> {
                    W7.i.d(strings[14] + patchHour.rawData)
                    // A patch name outside the recognised set reaches wrapError with that name
                    // embedded in the message.
                    wrapError(strings[1] + patchHour.name + strings[4])
                }
            }
        }
    }

    fun installFromDefaults() {
        install(installers = emptyList())
    }

    fun installFromPath(path: String) {
        // Only this entry checks that the path exists before installing; installSingle passes its
        // argument straight through unchecked.
        if (File(path).exists()) {
            install(listOf(path))
        } else {
            throw Exception(strings[2] + path)
        }
    }

    fun installSingle(nextHour: String) {
        install(listOf(nextHour))
    }

    private fun installFromResolvedFile(patchFileName: String,
                                        installers: List<String>,
                                        silence: Boolean,
                                        envs: Map<String, String>) {
        // The version string is treated as a file name resolved against the install path
        // directory, and that file becomes the installer.
        val installer = FileUtils.resolveSafe(
                directory = File(settings.installPath),
                filePath = patchFileName)

        runInstaller(
                installer = installer,
                args = settings.source.patch.files + installers,
                silence = silence,
                envs = envs)
    }

    private fun installFromDirectory(installers: List<String>,
                                     silence: Boolean,
                                     resolveAdditionalPackages: Boolean,
                                     envs: Map<String, String>) {
        // wrapError is called unless Settings2.isMac holds; the existence check below follows the
        // same pattern.
        if (!Settings2.isMac) {
            wrapError(strings[0])
        }
        val unpackedDistribution = File(settings.installPath)

        if (!unpackedDistribution.exists()) {
            wrapError(strings[30] + unpackedDistribution.canonicalPath)
        }

        var rootDir = unpackedDistribution

        // When the patch data omits this flag it defaults to true, so the root comes from
        // FileUtils.getSingleFile on the unpacked directory; an explicit false keeps the directory
        // itself but requires its canonical path to end with a fixed suffix.
        if (settings.source.patch.rawData.get(strings[16]).orElse(true)) {
            rootDir = FileUtils.getSingleFile(unpackedDistribution)
        } else {
            unpackedDistribution.canonicalPath.let {
                if (! it.endsWith(strings[21]))
                    wrapError(strings[23] + unpackedDistribution.canonicalPath)
            }
        }

        W7.i.a(strings[22] + rootDir)

        // If a launch file is found it is run instead of the fixed command, and the return skips
        // that command; with no installers it gets no arguments at all, not even the patch files.
        if (resolveAdditionalPackages) {
            XmlParsers.parser.findFile(settings.launchFile)?.run {
                runInstaller(
                        installer = this,
                        args = if (installers.isEmpty()) emptyList()
                        else settings.source.patch.files + installers,
                        silence = silence,
                        envs = envs)
                return
            }
        }

        // Fallback command arguments are strings[12] and the root path, then, only when installers
        // were given, strings[10], the patch files and the installers; for files [f] and
        // installers [a] the list is strings[12], root path, strings[10], f, a.
        runInstaller(
                installer = File(strings[9]),
                args = mutableListOf(
                        strings[12],
                        rootDir.canonicalPath
                ).apply {
                    if (! installers.isEmpty()) {
                        add(strings[10])
                        addAll(settings.source.patch.files)
                        addAll(installers)
                    }
                },
                silence = silence,
                envs = envs)
    }

    private fun installFromSingleArchive(installers: List<String>,
                                         silence: Boolean,
                                         envs: Map<String, String>) {
        if (!Settings2.isWindows) {
            wrapError(strings[7])
        }

        val distribution = File(settings.installPath)

        if (!distribution.exists()) {
            wrapError(strings[15] + distribution.canonicalPath)
        }

        // listFiles returns null when the path is not a readable directory; that case, no match
        // and several matches all fall through to the error below.
        val files = distribution.listFiles(NameSuffixFileFilter)
        files?.run {
            when {
                size == 1 -> {
                    val installerPath = sF.c(this)
                    W7.i.a(strings[3] + installerPath)

                    installerPath.run {
                        runInstaller(
                                installer = this,
                                args = settings.source.patch.files + installers,
                                silence = silence,
                                envs = envs)
                    }
                    // Only a single match is run, and this return keeps the error path from also
                    // firing.
                    return
                }
            }
        }

        // With a null listing the message contains the text null, since Kotlin string
        // concatenation renders a null list that way.
        val err = strings[25] + files?.joinToString(strings[34])

        W7.i.a(err)
        wrapError(err)
    }


    private fun runInstaller(installer: File,
                             args: List<String>,
                             silence: Boolean,
                             envs: Map<String, String>) {
        // The installer's parent directory is the working directory, so relative paths used by the
        // started process resolve next to the installer.
        val workingDir = installer.parentFile

        // Silent runs go through executeWithTimeout and never consult resolveRunMode; only
        // non-silent runs choose between user and administrator.
        if (silence) {
            ProcessRunner.executeWithTimeout(command = installer,
                    args  = args,
                    envs  = envs,
                    workingDir = workingDir)
        } else {
            ProcessRunner.executeAsMode(command = installer,
                    args = args,
                    envs = envs,
                    mode = resolveRunMode(),
                    workingDir = workingDir)
        }
    }

    /**
     * An explicit true in settings.boolean forces administrator; otherwise a value loaded from the
     * environment cache decides: no value or a missing strings[6] key gives user, a boolean under
     * strings[26] gives its mode, and no readable boolean there is passed to W7.i.d and falls back
     * to user.
     */
    private fun resolveRunMode(): ExecutionMode =
            if (settings.boolean == true) RunAsAdministrator
            else environment.loadValue(settings)?.also {
                if (! Listener.helper.hasValue(it, strings[6])) {
                    return RunAsUser
                } else {
                    Listener.helper.getBoolean(it, strings[26])?.run {
                        return if (this) RunAsAdministrator else RunAsUser
                    } ?: run {
                        W7.i.d(strings[5] + settings.channelInfo.id)
                        return RunAsUser
                    }
                }
            } ?: RunAsUser

    companion object {
        /**
         * Decoded once during class initialisation; code above addresses entries by position, so
         * their order must stay fixed.
         */
        private val strings: Array<String> = decodeStrings()

        // Each table holds length-prefixed entries; the first entry's length is given separately.
        private fun decodeStrings(): Array<String> {
            // Both tables append to one list, so the second table's entries are numbered after the
            // first table's.
            val result = ArrayList<String>(35)
            readTable("", '*'.toInt(), 109, result)
            readTable("", 0x11, 7, result)
            return result.toTypedArray()
        }

        private fun readTable(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var length = firstLength
            var index = -1
            // With a first length of 3, entry one is chars 0 to 2, the char at 3 gives the next
            // length L, and the next entry starts at 4 after the increment; the loop stops once an
            // entry ends at or past the data's end.
            while (true) {
                index++
                out.add(decode(key, toChars(data.substring(index, index + length))))
                index += length
                if (index >= data.length) {
                    break
                }
                length = data[index].toInt()
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Single-char entries get an extra xor with 0x36 before the positional mask in decode
            // is applied.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x36).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven positions, so position 8 uses the position-1 mask;
                // each char is xored with the key combined with that mask, and the result is
                // interned.
                val mask = when (i % 7) {
                    0 -> 6
                    1 -> 12
                    2 -> 35
                    3 -> 25
                    4 -> 16
                    5 -> 124
                    else -> 54
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
