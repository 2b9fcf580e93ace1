/*
 * Fills a ToolActionUninstall record from a local feed item in the same way, setting each field
 * directly instead of in an apply block.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionUninstall

class UninstallFusFieldsSecond(
    private val local: LocalFeedItem
) : (ToolActionUninstall) -> Unit {

    override fun invoke(uninstall: ToolActionUninstall) {
        uninstall.product = local.applicationType
        uninstall.build = local.feedItem.build
        // second is resolved once in the companion, so every call assigns the same value.
        uninstall.result = second
        uninstall.isManuallyInstalled = local.isDetected
    }

    private companion object {
        val decodedStrings: Array<String> = arrayOf("\ue6c1\u8dbd\u5b84","\ue6f6\u9f8b\u5041")

        /**
         * decodedStrings is declared above this line, so it is initialized first; in the opposite
         * order it would still be null here.
         */
        private val second = decodedStrings[1]
    }
}
