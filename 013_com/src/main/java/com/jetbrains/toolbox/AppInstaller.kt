/*
 * Runs one install as a callback that takes an entry catalog and a download task. invoke forwards
 * to installApp, which resolves the local entry for the captured request, uninstalls the tool's
 * path, starts a download, records stats, installs, notifies and subscribes. Log and warning texts
 * come from lookupKeys, which the companion fills once by decoding packed strings. The finally
 * that flushes the installer and notifies the download wraps only the steps after the download
 * exists, so the earlier returns leave both untouched.
 */
package com.jetbrains.toolbox

import com.vendor.config.tree.json.ConfigDocument
import org.tinylog.kotlin.Logger

/**
 * Installs the tool recorded for `request`.
 *
 * Looks up the entry, uninstalls the tool's path, starts the download and
 * installs it, reporting each failure and stopping there. Once the download
 * has started, the installer is flushed and the download notified in every case.
 */
internal class AppInstaller(
    private val updateManager: UpdateManager,
    private val request: ConfigDocument,
) : (EntryCatalog, DownloadTask) -> Unit {
    override fun invoke(p1: EntryCatalog, p2: DownloadTask) {
        installApp(p1, p2)
    }

    fun installApp(entries: EntryCatalog, task: DownloadTask) {
        // Read once before the lookup; after a failed install on a disabled download, it decides
        // whether recordFailure is skipped.
        val debug = InstalledTool.isDebug()
        // A null result means nothing to install, so the method stops after a warning, before any
        // uninstall or download.
        val entry = updateManager.catalog.getProjectEntries().findLocalEntry(
            request
        )
        if (entry == null) {
            updateManager.reporter.logWarning(lookupKeys[0])
            return
        }
        Logger.Zd("${lookupKeys[4]}${entry.tool.describe()}")

        val record = entry.record
        // The record is required because its target supplies the update channel and counter used
        // in messages, stats and the install call.
        if (record == null) {
            updateManager.reporter.logWarning(lookupKeys[14])
            return
        }

        val installed = entry.tool
        val channelId = record.target.updateChannel

        // Any Throwable here is logged, warned with the channel id and ends the method, so no
        // download starts for this tool.
        try {
            UninstallTask.decryptor.uninstall(installed.path, true)
        } catch (ex: Throwable) {
            Logger.Zb("${lookupKeys[3]}$installed ${ex.message}${lookupKeys[16]}")
            updateManager.reporter.logWarning("${lookupKeys[5]}$channelId ${ex.message}")
            return
        }

        // A null download returns before the try/finally, so flush and notifyChanged do not run on
        // this path.
        val download = updateManager.downloads.start(installed, task)
        if (download == null) {
            Logger.Zc("${lookupKeys[15]}$channelId ${BuildInfo.label}")
            updateManager.reporter.logWarning("${lookupKeys[2]}$channelId${lookupKeys[8]}${BuildInfo.label}")
            return
        }

        Logger.Za("${lookupKeys[1]}$record")
        // Stats are recorded before the install attempt, so a failed install can add recordFailure
        // for the same timestamps, version and counter.
        updateManager.stats.record(entry.timestamps, installed.version, record.target.counter)

        try {
            // Install failures are handled in this inner catch; its returns still pass through the
            // outer finally.
            val updatedChannel = try {
                updateManager.installer.install(record, download, updateManager.channelDirectory)
            } catch (ex: Throwable) {
                // Three cases follow. A disabled download with debug on warns and returns without
                // recordFailure. A disabled download with debug off warns and also records the
                // failure. An enabled download only records the failure.
                if (!download.isEnabled()) {
                    Logger.Zc(ex.message ?: ex.toString())
                    updateManager.reporter.logWarning(ex.message ?: ex.toString())
                    if (debug) {
                        return
                    }
                }
                updateManager.stats.recordFailure(entry.timestamps, installed.version, record.target.counter)
                return
            }

            Logger.Za("${lookupKeys[11]}$record${lookupKeys[9]}")
            updateManager.reporter.logDebug("${record.target.updateChannel}${lookupKeys[10]}")
            updateManager.notifier.onInstalled(installed, updatedChannel, false)

            // A failing prepare is logged and warned but does not stop the method, so subscribe
            // and recordInstall still run.
            try {
                updateManager.prepare(installed, download)
            } catch (ex: Throwable) {
                Logger.Zb("${lookupKeys[11]}$installed${lookupKeys[12]}${ex.message}")
                updateManager.reporter.logWarning("${lookupKeys[6]}${ex.message}")
            }

            updateManager.subscribe(PairDispatch(updatedChannel, installed))
            updateManager.recordInstall(entry, installed.info)
        } finally {
            updateManager.installer.flush()
            download.notifyChanged()
        }
    }

    companion object {
        /**
         * Built once when the companion initializes, with 17 slots. The offset is advanced before
         * each read, which skips the length char that precedes every chunk after the first. The
         * first string starts with length 14 and key 90. When it runs out, the loop switches to a
         * second string with length 20 and key 74, and it stops after that string ends.
         */
        private val lookupKeys: Array<String> = run {
            val xorLookupKeys = arrayOfNulls<String>(17)
            var xorLookupKeyIndex = 0
            var xorLookupKeyString = ""
            var xorLookupKeyLength = 14
            var xorLookupKeyOffset = -1
            var xorLookupKeyValue = 90
            var secondPass = false
            while (true) {
                xorLookupKeyOffset++
                xorLookupKeys[xorLookupKeyIndex++] = decode(
                    xorLookupKeyValue,
                    prepare(xorLookupKeyString.substring(xorLookupKeyOffset, xorLookupKeyOffset + xorLookupKeyLength)),
                )
                xorLookupKeyOffset += xorLookupKeyLength
                if (xorLookupKeyOffset < xorLookupKeyString.length) {
                    // the char after each chunk holds the next chunk's length
                    xorLookupKeyLength = xorLookupKeyString[xorLookupKeyOffset].code
                    continue
                }
                if (secondPass) break
                // the remaining keys come from a second string with another key
                xorLookupKeyString = ""
                xorLookupKeyLength = 20
                xorLookupKeyOffset = -1
                xorLookupKeyValue = 74
                secondPass = true
            }
            // The cast is unchecked. It relies on every slot having been filled by the loop above.
            @Suppress("UNCHECKED_CAST") (xorLookupKeys as Array<String>)
        }

        /**
         * Only values shorter than two chars get their first char XORed with 0x38. Longer values
         * pass through unchanged.
         */
        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x38).toChar()
            }
            return chars
        }

        /** XORs each char with the key and a table value picked by the char's index. */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven chars. Because XOR is its own inverse, decoding a
                // result again with the same key restores the input.
                val tableValue = when (index % 7) {
                    0 -> 64
                    1 -> 114
                    2 -> 73
                    3 -> 60
                    4 -> 76
                    5 -> 111
                    else -> 56
                }
                chars[index] = (chars[index].code xor (key xor tableValue)).toChar()
            }
            // intern returns the pooled instance, so equal decoded strings share one object.
            return String(chars).intern()
        }
    }
}
