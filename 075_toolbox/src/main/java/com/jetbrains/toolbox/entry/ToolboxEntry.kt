/*
 * Starts the application. It sets logging options through WY, rotates an earlier log in the data
 * directory with FileWithBackupWriter.backupIfNeeded, and logs system properties, the settings
 * directory and environment variables. It then initializes the tray bridge and returns its pump,
 * or null if that fails. Every literal comes from the decoded table. The shared seed is read at
 * entry, limits how much of the environment is logged, and is incremented and stored back when
 * ProductInfo4 has cached ids.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.Arguments
import com.jetbrains.toolbox.DataDirectory
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.ProductInfo4
import com.jetbrains.toolbox.Settings2
import com.jetbrains.toolbox.interop.bridge.TrayInterop
import kotlin.b.te
import org.tinylog.a.W7
import org.tinylog.configuration.WY

object ToolboxEntry {
    /**
     * + concatenates the two arrays, so higher indexes reach into the second table.
     */
    private val strings = readChunks("", 14, 80) + readChunks("", 25, 2);

    @JvmStatic
    fun startToolbox(args: Array<String>): ToolboxPump? {
        // Local snapshot; later changes are written back through setSeed at the end.
        var seed = FileWithBackupWriter.getSeed();
        val arguments = Arguments(args);
        // Built once and reused by both the base settings and the flag-A settings.
        val suffixedProperty = System.getProperty(strings[12]) + strings[26];
        // The same value is both configured and given to backupIfNeeded, so both use one size
        // threshold.
        val rotationSize = strings[20];
        // All these WY.a calls run before the first W7.i log call below.
        WY.a(strings[24], strings[31]);
        WY.a(strings[6], strings[13]);
        WY.a(strings[23], rotationSize);
        WY.a(strings[2], suffixedProperty);
        WY.a(strings[15], FileUtils.resolveChild(DataDirectory.getDataDir(), strings[14]).absolutePath);
        WY.a(strings[22], strings[7]);
        // A rotation failure is logged and startup continues.
        try {
            val file = FileUtils.resolveChild(DataDirectory.getDataDir(), strings[0]);
            val path = file.absolutePath;
            if (FileWithBackupWriter.backupIfNeeded(rotationSize, path)) {
                file.delete();
            }
        } catch (ignored: Throwable) {
            W7.i.c(ignored, strings[27]);
        }
        // Extra settings apply only when the flag is present, after rotation is done.
        if (arguments.hasFlagA()) {
            WY.a(strings[11], strings[18]);
            WY.a(strings[3], suffixedProperty);
            WY.a(strings[32], strings[8]);
        }
        W7.i.b(strings[34]);
        W7.i.b(strings[21]);
        W7.i.b(
                strings[28] +
                System.getProperty(strings[10]) +
                strings[19] +
                try {
                    // A throwing property lookup contributes an empty string instead of aborting
                    // the line.
                    System.getProperty(strings[4]);
                } catch (ignored: Throwable){
                    "";
                });
        W7.i.b(strings[25]+ Settings2.getDefaultDir().absolutePath);
        W7.i.b(strings[16]);
        // Matching is on the key only, case-insensitive; a matching key has its value masked, but
        // values under other keys are logged as they are.
        val sensitiveVariableRE = Regex("SECRET|PASSWORD", RegexOption.IGNORE_CASE);
        try {
            // If te.a or the unchecked cast throws, the error is logged and the rest of the loop
            // is skipped.
            for ((key, value) in te.a(System.getenv()) as Map<String, String>) {
                W7.i.b(key + strings[29] + if (sensitiveVariableRE.containsMatchIn(key)) "******" else value);
                // With seed 0, only the first environment entry is logged.
                if (seed == 0) {
                    break;
                }
            }
        } catch (th: Throwable) {
            W7.i.c(th);
        }

        W7.i.b(strings[9]);

        // Try expression: on failure it logs the message and returns null from startToolbox.
        val pump = try {
            TrayInterop.initialize(arguments);
        } catch (ignored: Throwable) {
            W7.i.d(ignored, strings[5] + ignored.message);
            return null;
        };

        W7.i.b(strings[1]);
        // Not guarded; a pump of another type throws ClassCastException to the caller.
        val toolboxPump = pump as ToolboxPump;
        if (ProductInfo4.getCachedIds() != null) {
            // For example, 47 becomes 48 and getSeedOffset stays 0, while -1 becomes 0 and enables
            // fixBugs on the next backupIfNeeded call.
            seed++;
            FileWithBackupWriter.setSeed(seed);
        }
        return toolboxPump
    }

    // The data holds chunks one after another; every chunk after the first is preceded by a char giving its length.
    private fun readChunks(data: String, firstLength: Int, key: Int): Array<String> {
        // Same chunk layout as FileWithBackupWriter.readChunks; only the masks used by toChars and
        // decode differ.
        val decoded = ArrayList<String>();
        var chunkLength = firstLength;
        var index = -1;
        while (true) {
            index++;
            decoded.add(decode(key, toChars(data.substring(index, index + chunkLength))));
            index += chunkLength;
            if (index >= data.length) {
                return decoded.toTypedArray();
            }
            chunkLength = data[index].code;
        }
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray();
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x62).toChar();
        }
        return chars;
    }

    private fun decode(key: Int, chars: CharArray): String {
        // The mask cycles by position modulo 7 and is combined with the key, then the result is
        // interned.
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 71
                1 -> 82
                2 -> 4
                3 -> 75
                4 -> 43
                5 -> 122
                else -> 98
            };
            chars[i] = (chars[i].code xor (key xor mask)).toChar();
        }
        return String(chars).intern();
    }
}
