/*
 * Fills a ToolActionUninstall record from a local feed item with its application type, build and
 * detection flag, plus a fixed result taken from a companion table.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionUninstall

class UninstallFusFieldsFirst(
    private val local: LocalFeedItem
) : (ToolActionUninstall) -> Unit {
    override fun invoke(uninstall: ToolActionUninstall) {
        uninstall.apply {
            product = local.applicationType
            build = local.feedItem.build
            // Index 1 is always in range because the table holds exactly two entries.
            result = decodedStrings[1]
            isManuallyInstalled = local.isDetected
        }
    }
    private companion object {
        val decodedStrings: Array<String> = listOf(
            "雷跽嬄", "島龋倁"
        ).toTypedArray()
    }
}
