/*
 * Updates every local entry of an item list under one package-manager registration of the session.
 * The session is reset before it is registered. If registration fails, the handler logs and
 * reports an error and stops. Each entry that yields a snapshot gets its own indeterminate
 * session, whose start is queued on the registration's main queue. Read-only entries then go
 * through updateWithReport, and all others go through runUpdate.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

internal class ItemBatchHandler(private val manager: ActionManager) :
        Function2<ItemList, ActionSession, Unit> {

    override fun invoke(itemList: ItemList, session: ActionSession) {
        session.reset()
        val packageTask = ActionManager.getPackageManager(manager).register(session)
        if (packageTask == null) {
            W7.i.d(strings[6])
            ActionManager.getErrorReporter(manager).report(strings[2])
            return
        }
        try {
            for (group in itemList.localEntries) {
                // The loop ends as soon as the registered task reports running, and all remaining
                // entries are skipped.
                if (packageTask.isRunning) {
                   return
                }
                val result = group.createSnapshot(false, ActionManager.getInstaller(manager));
                if (result != null) {
                    val entrySession = ActionManager.getPackageManager(manager).createAndRegister(group.current, strings[5], InstallState.INDETERMINATE)
                    // A failed per-entry registration is only logged, and the loop moves on to the
                    // next entry.
                    if (entrySession == null) {
                        W7.i.b(strings[0] + group.current + strings[3])
                    } else {
                        packageTask.mainQueue.add { entrySession.start() }
                        try {
                            if (group.isReadOnly) {
                                manager.updateWithReport(result, entrySession, group.currentInfo.buildVersion, true)
                            } else {
                                manager.runUpdate(group, result, entrySession, false, true)
                            }
                        } finally {
                            // For each entry, the installer is released, the lifecycle signal
                            // fires and the entry session is removed, even if the update throws.
                            ActionManager.getInstaller(manager).release()
                            ActionManager.getLifecycleSignalOf(manager).invoke()
                            entrySession.remove()
                        }
                    }
                }
            }
        } finally {
            // This outer release also runs on the early return and when an exception is thrown
            // before any entry finishes.
            ActionManager.getInstaller(manager).release()
        }
    }

    companion object {
        private val strings: Array<String> = arrayOf("⌄⌬ⅶ␀⅗⎦⫎␽⎮␋⬕⁙⅖⧼⚈⤗⭫⣾⫝̸", "⌄⌬Ⅵ␄⎡⬚", "⌘⦿⟥ⲳⴜ⚯ᜬ∐⿀⫈ⷖ⭮ⷊ≼⛵⪚⩡⬭ⵆ⪅ⲋ≂⠥⩧⠳ⴁ⣜⥃Ⰳⷷ⺉⹳⭫⣜", "⌄⌬Ⅵⴱ⢜⟳", "⌘⦿⟵ⷰⴜ⚯ᜢ∖⿋⫅ⷠ⭮ⷂ≽⛖⪼⩯⬡ⳣ⪠Ⲁⷓⴗ⥀ⷓ≇", "⌄⌬Ⅵ␃⎯⮜⨈ⳮ⪔⬚", "⌄⌬Ⅵⶨ⣮ⶡⴃ⠪⡁⨈⳧ↂ␾⬚")
    }
}
