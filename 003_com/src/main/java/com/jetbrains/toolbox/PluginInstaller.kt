/*
 * Runs an external shell command that applies or reverts a plugin setup for a tracked entry, but
 * only when that entry's settings supply a reader. Start and update events lead to runUpdate, and
 * removal leads to runUninstall; both wrap transfer in a progress session. transfer resolves a
 * per-entry name kept in the shared store, then compares the stored description with the target
 * path to decide whether to act. It writes the new description before the command runs.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import org.tinylog.kotlin.Logger
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class PluginInstaller(
    private val store: LocalFileStore,
    private val items: ItemRepository,
    private val tracker: RequestOptions,
) : ActionHandlerBase() {

    override fun getId(): String = i18n0(Options.OptionList9)

    private fun hasDescriptor(resolved: AnalysisResult): Boolean =
        resolved.settings.getReader() != null

    override fun onStart(resolved: AnalysisResult) {
        if (!hasDescriptor(resolved)) return
        runUpdate(resolved)
    }

    override fun onUpdate(resolved: AnalysisResult, oldData: AnalysisResult) {
        if (!hasDescriptor(resolved)) return
        runUpdate(resolved)
    }

    override fun onStop(resolved: AnalysisResult) = Unit

    override fun onRemove(resolved: AnalysisResult) {
        if (!hasDescriptor(resolved)) return
        runUninstall(resolved)
    }

    override fun onRepair(resolved: AnalysisResult) {
    }

    /**
     * Gathers names already stored for entries with this display name. Only the first item per
     * channel id is read, and items with no stored tree or no extractable string add nothing.
     */
    fun collectNames(targetDisplayName: String): Set<String> {
        val seen = LinkedHashSet<String>()
        val names = LinkedHashSet<String>()
        for (item in items.getAll()) {
            if (item.getName() == targetDisplayName && !seen.contains(item.getChannelId())) {
                seen.add(item.getChannelId())
                val tree = store.read(item)
                val existing = tree?.let { extractString(it) }
                if (existing != null) {
                    names.add(existing)
                }
            }
        }
        return names
    }

    // Returns "" while it is free, otherwise the first free numbered name.
    fun uniqueName(targetDisplayName: String): String {
        val names = collectNames(targetDisplayName)
        if (!names.contains("")) return ""
        // Tries up to 100000 suffixed candidates in order. For example, with names {"", p0}, where
        // p is the prefix, p0 is taken and p1 is returned.
        for (i in 0 until 100000) {
            val candidate = i18n0(Options.OptionList35) + i
            if (!names.contains(candidate)) {
                return candidate
            }
        }
        throw IllegalStateException(i18n0(Options.OptionList36) + names.joinToString())
    }

    /**
     * Returns the child object under the fixed key, creating and attaching an empty one when the
     * key is absent or does not hold an object.
     */
    private fun getOrCreateDir(tree: ObjectNode): ObjectNode {
        val existing = tree.get(i18n0(Options.OptionList18)) as? ObjectNode
        if (existing != null) return existing
        return newObject().also { tree.set<JsonNode>(i18n0(Options.OptionList18), it) }
    }

    fun resolveName(tracked: AnalysisResult): String {
        val tree = store.read(tracked)
        val existing = tree?.let { extractString(it) }
        if (existing != null) return existing
        val name = uniqueName(tracked.getName())
        Logger.info(i18n0(Options.OptionList25) + name + '\'')
        // Storing the chosen name lets later collectNames calls see it, so the next entry with the
        // same display name gets a different one.
        store.consume(tracked.getChannelInfo(), NameSetter(this, name))
        return name
    }

    fun getDescription(controls: ChannelInfo): String? {
        val value = store.read(controls).getByPath<JsonNode>(i18n0(Options.OptionList26), i18n0(Options.OptionList16)).asString()
        // An empty stored value comes back as null, so callers treat a missing description and ""
        // alike.
        return value.ifEmpty { null }
    }

    fun setDescription(controls: ChannelInfo, name: String) {
        store.consume(controls, DescriptionSetter(this, name))
    }

    private fun transfer(tracked: AnalysisResult, installing: Boolean) {
        val plugin = tracked.settings.getReader() ?: error(i18n0(Options.OptionList23))
        val target = resolveName(tracked)
        val root = findSingleFile(File(tracked.getInstallPath()))
        val desired = (getDescription(tracked.getChannelInfo()) ?: "")
        // Installing stores the target path and passes getNames when a different description is
        // stored, or getPaths when none is. Uninstalling proceeds only when the stored description
        // equals the target path, then clears it.
        val (sourceNames, newDesc) = if (installing) {
            if (desired.isNotEmpty()) {
                Logger.info(i18n0(Options.OptionList17) + desired)
                Logger.info(i18n0(Options.OptionList50) + tracked.settings.getTargetPath())
                // A matching description means this target path is already applied, so no command
                // runs.
                if (desired == tracked.settings.getTargetPath()) {
                    Logger.info(i18n0(Options.OptionList52))
                    return
                }
                plugin.getNames() to tracked.settings.getTargetPath()
            } else {
                Logger.info(i18n0(Options.OptionList19))
                plugin.getPaths() to tracked.settings.getTargetPath()
            }
        } else {
            if (desired.isEmpty()) {
                Logger.info(i18n0(Options.OptionList20))
                return
            }
            Logger.info(i18n0(Options.OptionList45) + desired)
            Logger.info(i18n0(Options.OptionList53) + tracked.settings.getTargetPath())
            if (desired != tracked.settings.getTargetPath()) {
                Logger.info(i18n0(Options.OptionList49))
                return
            }
            plugin.getItems() to ""
        }
        setDescription(tracked.getChannelInfo(), newDesc)
        // The command is the source list with the target substituted through replaceAll, plus one
        // last argument naming a file under the Toolbox directory whose name embeds the current
        // local time.
        val command = replaceAll(sourceNames, target) + listOf(
            i18n0(Options.OptionList47) + FileUtils.resolve(
                ToolboxDirectory.getDirectory(),
                i18n0(Options.OptionList46) +
                    DateTimeFormatter.ofPattern(i18n0(Options.OptionList34)).format(LocalDateTime.now()) +
                    i18n0(Options.OptionList40),
            ),
        )
        try {
            ShellExecutor.runWithTimeout(root, command)
        } catch (err: Throwable) {
            Logger.error(err, i18n0(Options.OptionList44))
        }
    }

    private fun runUninstall(tracked: AnalysisResult) {
        val message = i18n0(Options.OptionList22) + tracked.settings.displayName() + i18n0(Options.OptionList8)
        Logger.info(message)
        val handle = tracker.startSession(message, ProgressType.INDETERMINATE)
        try {
            transfer(tracked, false)
        } finally {
            handle.addProgress(1)
            handle.remove()
        }
    }

    private fun runUpdate(tracked: AnalysisResult) {
        val message = i18n0(Options.OptionList4) + tracked.settings.displayName() + i18n0(Options.OptionList39)
        Logger.info(message)
        val handle = tracker.startSession(message, ProgressType.INDETERMINATE)
        try {
            transfer(tracked, true)
        } finally {
            handle.addProgress(1)
            handle.remove()
        }
    }

    companion object : PluginResolver()
}
