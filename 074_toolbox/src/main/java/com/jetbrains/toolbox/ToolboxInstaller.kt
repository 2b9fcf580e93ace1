/*
 * Handles startup registration, file and URL opening, and installation for this platform by
 * writing files and running external programs. Every fixed path, program name, argument and log
 * text comes from the companion string table, which is filled once when the class loads, so each
 * method indexes into it. cleanup and setRunOnStartup both route through applyStartup. installTo
 * probes whether the target is writable, runs its copy and tidy steps only when the probe passes,
 * then launches a follow-up executable that is told the outcome, and reports a failed probe last.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class ToolboxInstaller(commandLine: LaunchArguments, logFile: File) : ToolboxIntegration(commandLine,logFile) {
    companion object {
        /**
         * Assigned only in the companion init; each index used by the methods must fall in the 62
         * filled slots.
         */
        private val strings: Array<String>

        /**
         * Only a one-character string is altered here, by XOR with 107, before decode runs.
         * Callers must pass at least one character, or charArray[0] throws.
         */
        private fun toChars(s: String): CharArray {
            val charArray = s.toCharArray();
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 107).toChar();
            };
            return charArray;
        }

        /**
         * XORs each character in place with key xor a value that cycles every 7 positions, then
         * interns the result. Example: position 8 gives 8 % 7 = 1, so the value is 9; with key 25
         * the character is XORed with 25 xor 9 = 16.
         */
        private fun decode(i: Int, cArr: CharArray): String {
            var i2: Int = 0
            val length: Int = cArr.size;
            while (i2 < length) {
                var i3: Int;
                val c: Char = cArr[i2];
                when (i2 % 7) {
                    0 -> {
                        i3 = 18;
                    }
                    1 -> {
                        i3 = 9;
                    }
                    2 -> {
                        i3 = 30;
                    }
                    3 -> {
                        i3 = 118;
                    }
                    4 -> {
                        i3 = 25;
                    }
                    5 -> {
                        i3 = 97;
                    }
                    else -> {
                        i3 = 107;
                    };
                };
                cArr[i2] = (c.code xor (i xor i3)).toChar();
                i2++;
            };
            return String(cArr).intern();
        }

        // Decodes the string table from length-prefixed chunks.
        init {
            // Holds 62 entries; a 63rd chunk would throw on decoded[count++].
            val decoded: Array<String?> = arrayOfNulls<String>(62);
            var count: Int = 0;
            var data: String = "";
            var length: Int = "".length;
            // Each chunk is preceded by a character whose code is its length; this starting value,
            // ' '.code, is 32.
            var chunkLength: Int = ' '.code;
            var offset: Int = -1;
            // The first segment is read with key 109 and stage -1, and the else branch continues
            // to the next chunk while data remains. The loop then switches to a second segment
            // with key 25 and stage 0, whose branch breaks out once that data ends.
            outer@ while (true) {
                var key: Int = 109;
                // Steps past the length character so the substring starts at the chunk body.
                offset++;
                var chunk: String = data.substring(offset, offset + chunkLength);
                var stage: Int = -1;
                while (true) {
                    val value: String = decode(key, toChars(chunk));
                    when (stage) {
                        0 -> {
                            decoded[count++] = value;
                            offset += chunkLength;
                            if (offset < length) {
                                chunkLength = data[offset].code;
                            } else {
                                break@outer;
                            };
                        }
                        else -> {
                            decoded[count++] = value;
                            offset += chunkLength;
                            if (offset < length) {
                                chunkLength = data[offset].code;
                                continue@outer;
                            };
                            // Resets the cursor state for the second segment, which starts with a
                            // chunk length of 6.
                            data = "";
                            length = "".length;
                            chunkLength = 6;
                            offset = -1;
                        }
                    };
                    key = 25;
                    offset++;
                    chunk = data.substring(offset, offset + chunkLength);
                    stage = 0;
                };
            };
            // The cast holds only if all 62 slots were filled; otherwise nulls sit behind a
            // non-null type.
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>;
        }
    }

    override fun cleanup() {
        // Disabling deletes the startup file.
        applyStartup(false);
    }

    override fun setRunOnStartup(runOnStartup: Boolean) {
        // When the command line says to skip, any existing startup file is left as it is.
        if (commandLine().skipsStartupSetting())  {
            return
        };
        applyStartup(runOnStartup);
    }

    override fun applyStartup(enabled: Boolean) {
        // When enabled is true and this value is 0, the file is written and then falls through to
        // the delete below. Only a nonzero value keeps it.
        val exitAfterStartup: Int = BuildFlags.value();
        val userHome: File = ToolboxPaths.userHome;
        val launchDir: File = userHome.resolveChild(strings[41]).resolveChild(strings[19]);
        val filename: File = launchDir.resolveChild(strings[55]);
        if (enabled) {
            // Creates the directory first so that writeText does not fail on a missing parent.
            launchDir.mkdirs();
            Logger.info(strings[17] + filename);
            filename.writeText(strings[37] + ToolboxPaths.appDir.toString() + strings[6] + DataDirectory.getFile().resolveChild(strings[26]) + strings[32] + DataDirectory.getFile().resolveChild(strings[59]) + strings[4]);
            if (exitAfterStartup != 0) {
                return;
            };
        };
        Logger.info(strings[27] + filename);
        // The delete result is ignored, so a file that is already missing is not an error.
        filename.delete();
    }

    override fun registerFile(filename: String) {
        // A closing double quote is appended after the file name.
        runScript(strings[28] + filename + "\"");
    }

    override fun openFile(filename: String) {
        urlOpener.launch(strings[20], strings[5], filename)
    }

    override fun openUrl(url: String) {
        // tryLaunch returning false falls back to logging and the superclass behaviour.
        if (urlOpener.tryLaunch(strings[8], url)) {
            return;
        };
        Logger.info(strings[42] + url + strings[56]);
        super.openUrl(url);
    }

    override fun name(): String {
        return strings[60];
    }

    override fun installTo(installTarget: String) {
        val mask: File = ToolboxPaths.getInstallDir();
        var success: Boolean = true;
        val extractDir: File = File(installTarget);
        val unpacked: File = extractDir.resolveChild(strings[31]);
        // Tests writability by writing a file into the target. Any Throwable marks the install
        // unsuccessful, which skips the steps below.
        try {
            unpacked.writeText(strings.get(53));
        } catch (e: Throwable) {
            Logger.c(strings[18] + unpacked);
            success = false;
        };
        // Runs whether or not the write succeeded.
        unpacked.delete();
        Logger.a(strings[23] + mask + strings[50] + installTarget);
        if (success) {
            try {
                Logger.info(strings[21] + installTarget);
                // Failures in this step and the next are logged and passed to throwWrapped. The
                // third step's failure is only logged.
                ProcessRunner.executeWithTimeout(File(strings[29]), listOf(strings[11], installTarget))
            } catch (e: Throwable) {
                Logger.c(strings[0] + installTarget + ' ' + e.message)
                throwWrapped("")
            };
            try {
                Logger.info(strings[35] + mask.absolutePath + strings[38] + installTarget)
                ProcessRunner.executeWithTimeout(File(strings[54]), listOf(strings[33], mask.absolutePath, installTarget))
            } catch (e: Throwable) {
                Logger.c(strings[15] + mask + strings[38] + installTarget + e.message);
                throwWrapped("");
            };
            try {
                ProcessRunner.executeWithTimeout(File(strings[57]), listOf(strings[48], strings[7], installTarget))
            } catch (e: Throwable) {
                Logger.b(strings[44] + installTarget + strings[61] + e.message)
            };
            try {
                // Removes this file from the target if it exists, and only logs errors.
                val metadata: File = File(installTarget).resolveChild(strings[49]);
                if (metadata.exists()) {
                    metadata.delete()
                }
            } catch (e: Throwable) {
                Logger.a(e)
            }
        };
        try {
            // Falls back to a fixed path when findExecutable returns null.
            ProcessRunner.executeAs(ToolboxPaths.findExecutable(strings.get(13)) ?: File(strings[3]), listOf(installTarget))
        } catch (e: Throwable) {
            Logger.c(strings[47] + e.message)
        };
        // The first argument tells the launched program whether the probe succeeded, and the
        // current process id follows a fixed marker.
        val extraArgs: MutableList<String> = mutableListOf((if (success) strings[52] else strings[25]), strings[14], PlatformEnvironment.getInstance().processId.toString());
        if (commandLine().hasExtraLaunchArgument()) {
            extraArgs.add(strings[22])
        };
        try {
            // The executable sits three path levels below the extract directory.
            ProcessRunner.executeAs(extractDir.resolveChild(strings[39]).resolveChild(strings.get(58)).resolveChild(strings[2]), extraArgs)
        } catch (e: Throwable) {
            Logger.c(strings[36])
            throwWrapped("")
        };
        // Reported only after the follow-up launch, so that launch also runs when the target was
        // not writable.
        if (!success) {
            throwWrapped(strings[30] + installTarget);
        };
    }

    override fun createInstallJob(channelSettings: SettingsRepository, settingsManager: SettingsManager): CachingChannel {
        // The install job is rooted at a fixed two-level directory under the user home.
        return AppUpdateInstaller(ToolboxPaths.userHome.resolveChild(strings[51]).resolveChild(strings[12]), channelSettings, settingsManager)
    }

    private fun runScript(script: String) {
        // Passes the whole script text as one argument after a fixed flag.
        ProcessRunner.executeAs(File(strings[16]), listOf(strings[34], script))
    }
}
