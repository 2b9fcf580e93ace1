/*
 * Reports the item's installed form to the hook as changed, together with ctx.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.LocalItem

suspend fun InstallPipelineHook.notifyApplicationJob(ctx: InstalledItem, item: LocalItem) {
    onItemChanged(ctx, item.installedItem)
}
