/*
 * Updates one target node along the same lookup, snapshot and registration path as the open
 * handler. Here the snapshot flag is false, and the handler calls updateWithReport itself instead
 * of handing off. Each failing step reports an error and returns.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W7

internal class ItemUpdateHandler(private val manager: ActionManager, private val target: fR) :
        Function2<ItemList, ActionSession, Unit> {
    override fun invoke(itemList: ItemList, session: ActionSession) {
        val localEntry = ActionManager.getStateRepository(manager).items().findLocalEntry(target)
        if (localEntry == null) {
            ActionManager.getErrorReporter(manager).report(strings[5])
            return
        }
        W7.i.b(strings[7] + localEntry.current.describe())
        val result = localEntry.createSnapshot(false, ActionManager.getInstaller(manager));
        if (result == null) {
            ActionManager.getErrorReporter(manager).report(strings[2])
            return
        }
        val task = ActionManager.getPackageManager(manager).registerRequest(localEntry.current, session)
        // The error message joins the snapshot's version text with Timestamp.name and goes to both
        // the log and the error reporter.
        if (task == null) {
            val errorMsg = result.version.text() + strings[0] + Timestamp.name + strings[4]
            W7.i.d(errorMsg)
            ActionManager.getErrorReporter(manager).report(errorMsg)
            return
        }
        W7.i.a(strings[1] + result)
        try {
            manager.updateWithReport(result, task, localEntry.currentInfo.buildVersion)
        } finally {
            ActionManager.getInstaller(manager).release()
            task.remove()
        }
    }

    companion object {
        private val strings: Array<String> = arrayOf("⌄⌬Ⅴ␅⧷⤑⪟␱⨄Ⲹ⨌␅⫍⨇⿠⨷ⲺⷜⲐⴞ⭚ⶭ⩓⑂⠻❿⟁┭⣥∭ⲍ⧝⎪▹", "⌄⌬Ⅱ⬞", "〈⟛▰Ⱥ⣌❰┱⏋ⴜⱄ⋗└⍀ⱅⰶ⥰ⴇ⅍┱⡶#⧦⢺ⰰⰲ∢⤻Ⰺ⨱ⲛ╙Ⰵ⅍⤁ㄷ⨤⭨├", "⌄⌬Ⅴ␄⦨❜❦Ⲉ▘❞⨌␾▻Ⲑ⧫⧐⓭⓾➠", "⌄⌬Ⅵ␄⎡⬚", "〈⟛▰Ⱥ⣌❰┱⏋ⴜⱄ┬┟┢⣪⣒␇⛳⋶✨╷□╟⭱⑿│⡽⟑⟺Ⱓ┘ⱊ✧❋⤞┛✒┴┊╪❨", "〈⟛▰Ⱥ⣌❰┱⏋ⴜⱄ└⍀ⱅ▯ⰹⰊ➒⣩ⰴ⣐ⱂ₸❑❇⺔♓⣝⣩░┧⣭ⱄⅮ⩂⥌ⴟ⮳⩟⤥▃ⵇ⠒➠", "⌄⌬ⅱ╓")
    }
}
