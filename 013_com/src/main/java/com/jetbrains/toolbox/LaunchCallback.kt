/*
 * Installs the update chosen for a source node, or hands it to the session manager when the
 * update's required environment is absent. The catalog supplies the remote entry, the resolver
 * picks a channel, and the entry resolves an update for that channel and target; each missing step
 * logs a warning and stops. Install failures are recorded or warned about depending on the
 * download task.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import org.tinylog.Za.ZVk

/**
 * Callback for the launch action.
 */
internal class LaunchCallback(private val updateManager: UpdateManager, val source: Zga, val target: Zga) : (EntryCatalog, DownloadTask) -> Unit {
    override fun invoke(entryCatalog: EntryCatalog, downloadTask: DownloadTask) {
        // Read before any work; in the catch block it decides whether a failure is recorded when
        // the download task is disabled.
        val release = InstalledTool.isRelease()
        val remoteEntry = entryCatalog.findRemoteEntry(source) ?: return updateManager.logger.logWarning(strings[5])
        // A throwing resolve becomes a warning, with a fixed fallback text when the exception has
        // no message.
        val channel = try { updateManager.resolver.resolve(remoteEntry.selected) } catch (exception: Throwable) {
            return updateManager.logger.logWarning(exception.message ?: strings[2])
        }
        val update = remoteEntry.resolveUpdate(channel, target) ?: return updateManager.logger.logWarning(strings[7])
        val info  = update.target.target

        // Flagged entries whose named environment is missing go to the session manager instead of being installed
        if (getBoolean(info.Zc(strings[9]), false) && !updateManager.actionHandler.buildEnvironment().contains(getStringOrDefault(info.Zc(strings[8])))) {
            // This early return sits outside the try, so the resolver release and task
            // notification in the finally block do not run on this path.
            val updatedLaunch = update.target.pairsOf(true)
            val updatedConfig = objectOf(strings[0] to updatedLaunch)
            val payload = PathPair(source, updatedConfig)
            updateManager.sessionManager.submit(payload)
            return
        }
        updateManager.settings.record(update.target.location, update.target.info)
        try {
            val baseInfo = updateManager.installFrom(update, downloadTask)
            // The version is read from a value nested three objects deep inside the source node.
            updateManager.applyVersion(
                baseInfo,
                Version(requireObject(requireObject(requireObject(source.Zc(strings[11])).Zc(strings[6])).Zc(strings[1]))),
                updateManager.actionHandler.buildEnvironment().current
            )
        } catch (exception: Throwable) {
            val message = exception.message ?: strings[4]
            ZVk.Zd.Zc(exception, message)
            // Enabled task: the failure is recorded without a warning; disabled task: a warning is
            // shown, and the failure is recorded only if the flag read at the start was set.
            if (downloadTask.isEnabled) {
                updateManager.settings.recordFailure(update.target.location, update.target.info)
            } else {
                updateManager.logger.logWarning(message)
                if (release) {
                    updateManager.settings.recordFailure(update.target.location, update.target.info)
                }
            }
        }
        finally {
            updateManager.resolver.release()
            downloadTask.notifyChanged()
        }
    }

    companion object {
        private val mask = intArrayOf(83, 107, 82, 17, 96, 50, 82)

        private val strings = decodeStrings()

        // Strings are kept scrambled in length-prefixed blobs and decoded once when the class loads
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(12)
            var count = 0
            for ((blob, key, firstSize) in listOf(Triple("", 95, '\t'.code), Triple("", 31, '\b'.code))) {
                var size = firstSize
                // Starting at -1 makes the first chunk begin at 0 with the given first size, and
                // each later chunk begins one past the char holding its length: with a first size
                // of 9, chars 0-8 are read, char 9 gives the next size, and reading resumes at 10.
                var index = -1
                while (true) {
                    index++
                    result[count++] = decode(key, prepare(blob.substring(index, index + size)))
                    index += size
                    if (index >= blob.length) break
                    size = blob[index].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x52).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Each char is XORed with the key combined with a mask entry that repeats every
                // seven positions.
                chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
