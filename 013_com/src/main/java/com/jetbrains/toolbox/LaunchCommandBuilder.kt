/*
 * Builds the launch command string for an installed tool, choosing a Windows, Linux or Mac builder
 * from PlatformInfo. Each builder resolves a launch target under the tool's path or directory,
 * checks that it exists, and places its path between entries of the strings table after an
 * instance id. The strings table is filled once from packed literals when the object initializes,
 * and the builders read it by index.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.LocalDateTime

import kotlin.Ze.ZEt

object LaunchCommandBuilder {
    fun buildCommand(tool: InstalledTool): String {
        // The current LocalDateTime makes the id differ from one call to the next.
        val instanceId = "${strings[16]}${LocalDateTime.now()}";
        if (PlatformInfo.isWindows()) return buildExecutableCommand(tool, instanceId);
        if (PlatformInfo.isLinux()) return buildScriptCommand(tool, instanceId);
        if (PlatformInfo.isMac()) return buildPathCommand(tool, instanceId);
        // Reached only when no platform check matches, with entry 10 passed to
        // ThrowUtils.throwWrapped.
        ThrowUtils.throwWrapped(strings[10]);
    }

    private fun buildExecutableCommand(installedTool: InstalledTool, instanceId: String): String {
        val executable = FileUtils.resolveChild(File(installedTool.getPath()), installedTool.info.getLaunch().getExecutablePath());
        if (!executable.exists()) ThrowUtils.throwWrapped(strings[4] + installedTool.info.getDisplayName() + strings[25] + installedTool.getDirectory());
        // Unlike the Linux builder, this one passes the absolute path through ZEt.Za and
        // PathEncoder.encode before inserting it.
        return StringBuilder().append(strings[13]).append(instanceId).append(strings[6]).append(PathEncoder.encode(ZEt.Za(executable.getAbsolutePath()))).append(strings[15]).toString().Za()
    }

    private fun buildScriptCommand(installedTool: InstalledTool, instanceId: String): String {
        var scriptFile = FileUtils.resolveChild(File(installedTool.getPath()), installedTool.info.getLaunch().getExecutablePath());
        if (!scriptFile.exists()) ThrowUtils.throwWrapped(strings[9] + installedTool.getPath());
        val builder = StringBuilder();
        val header = strings[20];
        val prefix = builder.append(header).append(instanceId).append(strings[22]);
        val path = scriptFile.getAbsolutePath();
        val quotedPath = "" + path;
        val suffix = strings[24];
        return prefix.append(quotedPath).append(suffix).toString();
    }

    private fun buildPathCommand(installedTool: InstalledTool, instanceId: String): String {
        val tool = installedTool.info.getLaunch().getType();
        val toolPath = installedTool.getDirectory();
        val isPreview = InstalledTool.isRelease();
        val ourSpecialBuild = isPreview;
        val workPath: String = run {
            if (tool == strings[19]) {
                // For this launch type the directory must exist and its absolute path must pass Za
                // with entry 14.
                if (!toolPath.exists() || !toolPath.getAbsolutePath().Za(strings[14])) ThrowUtils.throwWrapped(strings[9] + toolPath)
                // A null from findExecutable goes to throwWrapped with the directory in the
                // message.
                val executable = ApplicationFeedHolder.findExecutable(toolPath)
                        ?: ThrowUtils.throwWrapped(strings[27] + toolPath)
                val executablePath = executable.getAbsolutePath()
                // with the flag set, the lookup continues with the application check below
                if (!ourSpecialBuild) return@run executablePath
            }
            if (tool != strings[26]) ThrowUtils.throwWrapped(strings[1] + tool)
            // getCanonicalPath resolves relative parts of the executable path against the tool
            // directory.
            val applicationPath = File(toolPath, installedTool.info.getLaunch().getExecutablePath()).getCanonicalPath()
            if (!File(applicationPath).exists()) ThrowUtils.throwWrapped(strings[17] + applicationPath + strings[3])
            applicationPath
        }
        if (workPath.length == 0) ThrowUtils.throwWrapped(strings[2] + toolPath);

        // Builds at or above 201000 use templates 8 and 5, and older builds use 21 and 23; for
        // example, 203000 takes the first form.
        val command = if (installedTool.info.getVersion().getBuildNumber() >= 201000) {
            StringBuilder().append(strings[18]).append(instanceId).append(strings[8]).append(workPath).append(strings[5]).toString()
        } else {
            StringBuilder().append(strings[18]).append(instanceId).append(strings[21]).append(workPath).append(strings[23]).toString()
        }
        return command;
    }

    // strings are kept encoded; each packed literal is a run of length-prefixed chunks
    private val strings: Array<String> = run {
        // count keeps running from the first loop into the second, so both packed literals
        // together must yield no more than 28 chunks.
        val decoded = Array(28) { "" };
        var count = 0;
        run {
            val packed = "";
            val length = packed.length;
            var chunkLength = 4;
            var index = -1;
            while (true) {
                // The pre-increment skips the length char, so the chunk starts just after it;
                // index then lands on the next length char, whose code sets the length of the
                // following chunk.
                val chunk = packed.substring(++index, index + chunkLength);
                decoded[count++] = decode(10, unmaskChars(chunk));
                index += chunkLength;
                if (index < length) {
                    chunkLength = packed[index].code;
                } else {
                    break;
                }
            }
        }
        run {
            val packed = "";
            val length = packed.length;
            var chunkLength = 3;
            var index = -1;
            while (true) {
                val chunk = packed.substring(++index, index + chunkLength);
                // The second literal is decoded with key 30, where the first used 10.
                decoded[count++] = decode(30, unmaskChars(chunk));
                index += chunkLength;
                if (index < length) {
                    chunkLength = packed[index].code;
                } else {
                    break;
                }
            }
        }
        decoded
    }

    private fun unmaskChars(chunk: String): CharArray {
        val chars = chunk.toCharArray();
        if (chars.size < 2) {
            // Only single-char chunks get this extra xor with 0x17 before decode.
            chars[0] = (chars[0].code xor 0x17).toChar();
        }
        return chars;
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // Masks repeat every seven chars; for index 8, 8 % 7 is 1, so with key 10 the char is
            // xored with 10 xor 64 = 74.
            val mask = when (index % 7) {
                0 -> 80
                1 -> 64
                2 -> 84
                3 -> 110
                4 -> 70
                5 -> 9
                else -> 23
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar();
        }
        // intern returns the pooled instance for equal strings.
        return String(chars).intern();
    }
}
