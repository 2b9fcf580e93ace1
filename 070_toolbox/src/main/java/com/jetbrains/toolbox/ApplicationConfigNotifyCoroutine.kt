/*
 * Hands handleItemUpdate the LocalEntry's current item, not the entry itself, with the target.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.LocalEntry

suspend fun PipelineHandler.applyConfigNotify(target: AppItem, settings: LocalEntry) {
   return this.handleItemUpdate(target, settings.getCurrentItem());
}
