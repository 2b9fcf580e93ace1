/*
 * Opens one target node. It finds the node's local entry, takes a snapshot with the flag set to
 * true, registers a request for the entry's current value and hands all three to runInstallFlow. A
 * missing entry or snapshot reports an error and stops.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W7

internal class ItemOpenHandler(private val manager: ActionManager, private val target: fR) :
        Function2<ItemList, ActionSession, Unit> {
    override fun invoke(itemList: ItemList, session: ActionSession) {
        val localEntry = ActionManager.getStateRepository(manager).items().findLocalEntry(target)
        if (localEntry == null) {
            ActionManager.getErrorReporter(manager).report(strings[3])
            return
        }
        W7.i.b(strings[4] + localEntry.current.describe())
        val result = localEntry.createSnapshot(true, ActionManager.getInstaller(manager));
        if (result == null) {
            ActionManager.getErrorReporter(manager).report(strings[6])
            return
        }
        val task = ActionManager.getPackageManager(manager).registerRequest(localEntry.current, session)
        // A registered task goes to runInstallFlow with false as its last argument, and the
        // handler returns without releasing the installer itself.
        if (task != null) {
            manager.runInstallFlow(localEntry, result, task, false)
            return
        }
        // When registration fails, the message is built from the snapshot's version text and
        // Timestamp.name, then sent to both the log and the error reporter.
        val errorMsg = result.version.text() + strings[2] + Timestamp.name + strings[1]
        W7.i.d(errorMsg)
        ActionManager.getErrorReporter(manager).report(errorMsg)
    }

    companion object {
        private val strings: Array<String> = arrayOf("⌄⌬Ⅵⶨ⣛ⶤ⑇ⲺⲴⳒ⭉⿭⭉⾮⭉⥐⚘⾖⭉⥮⨘⯙⭙⟔⿬⭉⥐⚘⾖⭉⩦⣖⮖⭙⬻ⵝⲹⴄⳞ⮉⣜⭪ⶏ⨇┤ⰃⱦⷢⳒ⮉⣜⭪⶘ⴹ⮉", "⌄⌬Ⅵ␏⮉ⳕ⨁", "〈⟛⎀ⵤ⡣⡟Ⱗ⺀⬃⦌␟⦛⟏ⵛ⌝⪉⪑Ⱨⴣ0⟀Ⱔ⩰⩐Ⰲ⠞⇡⪾␁❓⨌⑗⣉⭝0←", "⌄⌬Ⅵ␄⎡⬚", "〈⟛▰Ⱥ⣌❰│❯ⴹⴊ──✆ⴠ␛✅⠯Ⱗ⯬❚Ⱓ✆❞ⱪⱇⱗⱦⱑⰽ⩙Ⱚⰳ⡪❶➫ⱜ⑬⺙⤾Ⰸ⟶", "⌄⌬Ⅵ␀⅗⎦⫎␽⎮␋⬕⁙⅖⧼⚈⤗⭫⣾⫝̸", "〈⟛▰Ⱥ⣌❰│❯ⴹⴊ├│▰ⰲⴂ⤈Ⱖ┌┄₱┌╟Ⱥ⍎ⱂ⡍ⱆ┆┤", "⌄⌬Ⅵ␃⎯⮜⨈ⳮ⪔⬚")
    }
}
