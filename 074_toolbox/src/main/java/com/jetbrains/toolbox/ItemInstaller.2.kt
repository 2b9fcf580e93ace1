/*
 * Reacts to item lifecycle events by activating or deactivating a build through scripts the
 * product supplies, inside an indeterminate progress task. Add and change events go to
 * notifyActivation, start events to notifyError, and both end in setActivated. setActivated picks
 * a script from the stored active build, records the new active build in channel settings, and
 * runs the script against the hive found in the install location. resolveTargetDirectory reuses
 * the channel's stored key, or generates an unused one and saves it first. Log and display text
 * comes from the messages table, which the companion builds once.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.tinylog.kotlin.Logger

class ItemInstaller(
    private val installer: ChannelSettings,
    private val itemSource: ItemSource,
    private val progressController: TaskManager
) : ApplicationScope() {

    override fun getName(): String {
        return messages[2]
    }

    /**
     * An item gets activation work only when its product supplies scripts; the add, change and
     * start handlers return early otherwise.
     */
    private fun isDownloadable(item: ToolboxItem): Boolean {
        return item.product().scripts() != null
    }

    override suspend fun onItemAdded(item: ToolboxItem) {
        if (!isDownloadable(item)) return
        notifyActivation(item)
    }

    override suspend fun onItemChanged(item: ToolboxItem, previous: ToolboxItem) {
        if (!isDownloadable(item)) return
        notifyActivation(item)
    }

    override suspend fun onItemRemoved(item: ToolboxItem) {
        // there is nothing that we need to do
    }

    override suspend fun onItemStarted(item: ToolboxItem) {
        if (!isDownloadable(item)) return
        // Despite the name, this runs setActivated with activate = false, so a start event of a
        // scripted item can deactivate its build.
        notifyError(item)

    }

    override suspend fun onItemRetried(item: ToolboxItem) {
    }


    /**
     * A channel whose channelId was already seen is skipped. Channels without settings, or without
     * a key from helper, add nothing, so the result may be empty.
     */
    fun collectInstalledPaths(application_type: String): Set<String> {
        val processedChannelIds = mutableSetOf<String>()
        val knownPaths = mutableSetOf<String>()
        for (channel in itemSource.items()) {
            if (channel.applicationType() == application_type && channel.channelId() !in processedChannelIds) {
                processedChannelIds.add(channel.channelId())
                val setting = installer.loadItemSettings(channel)
                if (setting != null) {
                    helper.getChannelKey(setting)?.let { knownPaths += it }
                }
            }
        }
        return knownPaths
    }

    fun generateUniqueName(application_type: String): String {
        val base = ""
        val pathSet = collectInstalledPaths(application_type)
        // Tries base first, then messages[10] followed by 0, 1, up to 99999. If base and the
        // suffix 0 are taken, the suffix 1 is returned. Once all 100000 candidates are taken, it
        // throws and lists the names in use.
        if (!pathSet.contains(base)) return base
        for (i in 0..99999) {
            val candidate = messages[10] + i
            if (!pathSet.contains(candidate)) {
                return candidate
            }
        }
        throw IllegalStateException(messages[9] + pathSet.joinToString())
    }

    suspend fun resolveTargetDirectory(item: ToolboxItem): String? {
        // A key already stored for this item wins, so repeated activations keep the same
        // directory.
        val currentKey = helper.getChannelKey(installer.loadItemSettings(item))
        if (currentKey != null) return currentKey

        val nameForNewInstall = generateUniqueName(item.applicationType())
        Logger.info(messages[4] + nameForNewInstall + '\'')

        // The new name is saved to the channel settings before it is returned, so the next call
        // finds it as the current key instead of generating another.
        installer.updateSettings(item.channel(), SecondFieldSetter(nameForNewInstall)::applyTo)
        return nameForNewInstall
    }

    /**
     * Null when the channel has no settings or no active build; setActivated treats that like an
     * empty build name.
     */
    fun getActiveBuildName(channel: Channel): String? =
        installer.loadSettings(channel)?.activeBuild()?.buildNumber()

    suspend fun setActiveBuild(
        channel: Channel,
        activeBuild: String
    ) {
        installer.updateSettings(channel, FirstFieldSetter(activeBuild)::applyTo)
    }

    internal suspend fun setActivated(item: ToolboxItem, activate: Boolean) {
        val dl = item.product().scripts() ?: throw IllegalStateException(messages[20])

        val entrypoint = resolveTargetDirectory(item)
        val hives = helper.findSingleMatch(File(item.installLocation()))

        val currentActiveBuild = getActiveBuildName(item.channel()) ?: ""

        // Picks the script and the build to record. Activating while another build is active
        // switches builds, and activating with none runs the first-activation script. Deactivating
        // runs only when the active build equals this item's build, and then records an empty
        // build. Example: active build 2 and item build 3 give switchScript and 3 when activating,
        // and an early return when deactivating.
        val (hiveScript, channelBuild) = when {
            activate && currentActiveBuild.isNotEmpty() -> {
                Logger.info(messages[12] + currentActiveBuild)
                Logger.info(messages[18] + item.product().buildNumber())
                if (currentActiveBuild == item.product().buildNumber()) {
                    Logger.info(messages[34])
                    return
                } else dl.switchScript() to item.product().buildNumber()
            }

            activate && currentActiveBuild.isEmpty() -> {
                Logger.info(messages[24])
                dl.firstActivationScript() to item.product().buildNumber()
            }

            currentActiveBuild.isNotEmpty() -> {
                Logger.info(messages[5] + currentActiveBuild)
                Logger.info(messages[27] + item.product().buildNumber())
                if (currentActiveBuild == item.product().buildNumber()) {
                    dl.deactivationScript() to ""
                } else {
                    Logger.info(messages[16])
                    return
                }
            }

            else -> {
                Logger.info(messages[3])
                return
            }
        }

        // The build is recorded before the script runs and is kept if the script fails, so the
        // setting shows the requested state even when execution errors.
        setActiveBuild(item.channel(), channelBuild)

        val commands = helper.replaceHivePlaceholders(hiveScript, entrypoint)
        // Adds one extra command: messages[7] followed by a file under dataDirectory whose name
        // includes the current local time, formatted with the pattern in messages[14].
        val unifiedCommands = commands + listOf(
            messages[7] + getFile(
                dataDirectory, messages[35] + DateTimeFormatter.ofPattern(messages[14])
                    .format(LocalDateTime.now()) + messages[22]
            )
        )

        // Any Throwable is logged and swallowed, so the calling task ends normally.
        try {
            ScriptRunner.executeWithTimeout(hives, unifiedCommands)
        } catch (e: Throwable) {
            Logger.c(e, messages[32])
        }
    }

    internal suspend fun notifyError(item: ToolboxItem) {
        // Both texts are translated, with the product display name filled into the title; the
        // title is also logged.
        val progress = TextPair((getI18n().tr(messages[29], item.product().displayName())), (getI18n().tr(messages[1])))
        Logger.info(progress.title())
        progressController.startTask(
            progress = progress,
            progressState = ProgressState.INDETERMINATE,
        ).useUpdatable {
            setActivated(item, activate = false)
        }
    }


    internal suspend fun notifyActivation(item: ToolboxItem) {
        Logger.info(messages[0] + item.product().displayName() + messages[23])
        progressController.startTask(
            progress = TextPair((getI18n().tr(messages[19], item.product().displayName())), (getI18n().tr(messages[25]))),
            progressState = ProgressState.INDETERMINATE,
        ).useUpdatable {
            setActivated(item, activate = true)
        }
    }

    companion object {
        /**
         * Built once when the companion loads; every index used above must lie in 0..35.
         */
        private val messages: Array<String> = decodeMessages()

        private val helper = ToolLocator()

        // Each blob is a sequence of chunks; every chunk after the first is prefixed by a char holding its length.
        private fun decodeMessages(): Array<String> {
            // Holds exactly 36 slots; the cast at the end assumes every slot was filled.
            val result = arrayOfNulls<String>(36)
            var count = 0
            var blob = ""
            var key = 121
            var chunkLength = 12
            var position = -1
            var lastBlob = false
            // position starts at -1 so the first increment lands on the first chunk. Each later
            // increment skips the length char that comes before the next chunk. When a blob runs
            // out, the loop moves to the second blob with its own key and first chunk length, and
            // it stops after that blob.
            while (true) {
                position++
                result[count++] = decode(key, toChars(blob.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < blob.length) {
                    chunkLength = blob[position].code
                    continue
                }
                if (lastBlob) break
                blob = ""
                key = 31
                chunkLength = 95
                position = -1
                lastBlob = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only single-char chunks get this extra xor with 0x7d before decode.
                chars[0] = (chars[0].code xor 0x7d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every 7 chars. Each char is xored with key xor mask, so the same
                // char decodes differently by its position and by the blob's key.
                val mask = when (index % 7) {
                    0 -> 72
                    1 -> 58
                    2 -> 79
                    3 -> 110
                    4 -> 26
                    5 -> 84
                    else -> 125
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interned, so equal strings share one instance.
            return String(chars).intern()
        }
    }
}
