/*
 * Builds a launch command string for an installed tool, picking one of three builders by the host
 * platform that PlatformInfo reports. Each builder resolves a target under env.installPath or
 * env.installDir and stops through ErrorUtils.throwWrapped when the target is missing or rejected.
 * It then places the path between STRINGS entries after a timestamp prefix. STRINGS is filled
 * once, when the object is initialised, by splitting two blocks into length-prefixed chunks and
 * XOR-decoding each chunk.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.LocalDateTime
import kotlin.b.sU

object LaunchCommandFactory {

    /**
     * Platforms are tested in the order Windows, Linux, Mac, so the first match wins. With none of
     * them the call ends in throwWrapped. The timestamp is built once and handed to whichever
     * builder runs.
     */
    fun buildLaunchCommand(env: EnvUtils): String {
        val timestamp: String = STRINGS[0] + LocalDateTime.now().toString()

        return when {
            PlatformInfo.isWindows() -> buildFileCommand(env, timestamp)
            PlatformInfo.isLinux() -> buildPathCommand(env, timestamp)
            PlatformInfo.isMac() -> buildResolvedCommand(env, timestamp)
            else -> ErrorUtils.throwWrapped(STRINGS[2])
        }
    }

    /**
     * The absolute path passes through sU.a and PathQuoter.needsQuoting before it is spliced in.
     * The finished string then goes through the a() extension.
     */
    private fun buildFileCommand(env: EnvUtils, ts: String): String {
        val targetName: String = env.manifest.launcher.path
        val target: File = FileUtils.resolveChild(File(env.installPath), targetName)

        if (!target.exists()) {
            ErrorUtils.throwWrapped(STRINGS[22] + env.manifest.name + STRINGS[5] + env.installDir)
        }

        val quoted: String = PathQuoter.needsQuoting(sU.a(target.getAbsolutePath()))
        return (STRINGS[21] + ts + STRINGS[23] + quoted + STRINGS[27]).a()
    }

    /**
     * This resolves the target the same way as buildFileCommand, but inserts the absolute path
     * unchanged. Its error names only the install path.
     */
    private fun buildPathCommand(env: EnvUtils, ts: String): String {
        val targetPath: String = env.manifest.launcher.path
        val resolved: File = FileUtils.resolveChild(File(env.installPath), targetPath)

        if (!resolved.exists()) {
            ErrorUtils.throwWrapped(STRINGS[7] + env.installPath)
        }

        val launchCmd: String = STRINGS[25] + ts + STRINGS[15] +
                "" +
                resolved.getAbsolutePath() +
                STRINGS[18]

        return launchCmd
    }

    /**
     * Resolves the launch target either through the install directory or through
     * the launcher's relative path, then picks the command form by build number.
     */
    private fun buildResolvedCommand(env: EnvUtils, ts: String): String {
        val targetName: String = env.manifest.launcher.type
        val installDir: File = env.installDir

        var launchTarget: String
        // When the launcher type equals STRINGS[11], the install directory must exist and its
        // absolute path must pass the b check with STRINGS[24]. The target is then whatever
        // ArchiveHolder.findExecutable returns. Any other type goes to resolveRelativePath.
        if (targetName == STRINGS[11]) {
            if (!installDir.exists()) {
                ErrorUtils.throwWrapped(STRINGS[7] + installDir)
            }

            val dirName: String = installDir.getAbsolutePath()
            if (!dirName.b(STRINGS[24])) {
                ErrorUtils.throwWrapped(STRINGS[7] + installDir)
            }

            val firstExec: File? = ArchiveHolder.findExecutable(installDir)
            if (firstExec == null) {
                ErrorUtils.throwWrapped(STRINGS[9] + installDir)
            }
            // The null check above relies on throwWrapped never returning, so a null firstExec
            // cannot reach this dereference.
            launchTarget = firstExec.getAbsolutePath()
        } else {
            launchTarget = resolveRelativePath(env, targetName)
        }

        // Validate resolved path
        if (launchTarget.isEmpty()) {
            ErrorUtils.throwWrapped(STRINGS[13] + installDir)
        }

        val output: String
        // Build 201000 and above use the STRINGS[4]/[3]/[19] form. Build 200999, for example,
        // falls to the STRINGS[25]/[26]/[14] form, whose prefix matches buildPathCommand.
        if (env.manifest.build.number >= 201000) {
            output = STRINGS[4] + ts + STRINGS[3] + launchTarget + STRINGS[19]
        } else {
            output = STRINGS[25] + ts + STRINGS[26] + launchTarget + STRINGS[14]
        }

        return output
    }

    /**
     * Only type STRINGS[16] is accepted. The path goes through resolveInside rather than the
     * resolveChild used elsewhere, and is then canonicalised, so the existence check and the
     * returned value both use the canonical form.
     */
    private fun resolveRelativePath(env: EnvUtils, targetName: String): String {
        if (targetName != STRINGS[16]) {
            ErrorUtils.throwWrapped(STRINGS[8] + targetName)
        }

        val relPath: String = env.manifest.launcher.path
        val resolved: File = FileUtils.resolveInside(File(env.installPath), relPath)
        val absPath: String = resolved.getCanonicalPath()

        val checkFile: File = File(absPath)
        if (!checkFile.exists()) {
            ErrorUtils.throwWrapped(STRINGS[10] + absPath + STRINGS[17])
        }

        return absPath
    }

    // Decodes the string table from two encoded blocks of length-prefixed chunks.
    private fun decryptStrings(): Array<String> {
        val strings = Array(28) { "" }
        val next = decodeBlock("", ',', 38, strings, 0)
        decodeBlock("", '\u000b', 40, strings, next)
        return strings
    }

    /**
     * The first chunk's length is firstLength. After each chunk, one char gives the next length.
     * With firstLength 3, chars 0–2 form chunk one, char 3 holds length n, and chars 4 to 3+n form
     * chunk two. The returned index is the next free slot, so the second block continues there.
     * All chunks together must fit the 28 slots.
     */
    private fun decodeBlock(encoded: String, firstLength: Char, key: Int, out: Array<String>, start: Int): Int {
        var index = start
        var length = firstLength.code
        var pos = 0
        while (true) {
            out[index++] = decode(key, encoded.substring(pos, pos + length))
            pos += length
            if (pos >= encoded.length) {
                return index
            }
            length = encoded[pos].code
            pos++
        }
    }

    /**
     * A one-char chunk is first XORed with 0x51. Every char is then XORed with key xor a mask that
     * cycles every 7 positions. For example, position 8 gives 8 % 7 = 1, so the mask is 112, and
     * with key 38 the char is XORed with 38 xor 112 = 86. The result is interned.
     */
    private fun decode(key: Int, chunk: String): String {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x51).toChar()
        }
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 122
                1 -> 112
                2 -> 74
                3 -> 29
                4 -> 94
                5 -> 48
                else -> 81
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    /**
     * Every builder indexes this table, so any index used above must stay below 28.
     */
    private val STRINGS: Array<String> = decryptStrings()
}
