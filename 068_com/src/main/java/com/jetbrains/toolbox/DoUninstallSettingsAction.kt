/*
 * Settings action that removes the wrapped local entry from the ordering kept in SelfSettings,
 * keyed by its application type and channel id.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.settings.SelfSettings

internal class DoUninstallSettingsAction(private val local: ApplicationManagerModelLocalEntry) :
    Function1<SelfSettings, Unit> {
    override fun invoke(settings: SelfSettings) {
        // The third argument depends on isDetected: detected entries pass one stored string and
        // all others pass another.
        settings.removeItemFromOrdering(
            local.applicationType, local.channelId, if (local.isDetected) strings[2] else strings[1]
        )
    }

    private companion object {
        private val strings: Array<String> = arrayOf("xÀ#SPR|\u0001R`[|RFW|", "(p\u0016~aD]F", "B\u001b.()@$G$#`*>*:?")
    }
}
