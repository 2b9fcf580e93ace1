/*
 * Installs a locally known item: it looks the item up by id and location, applies a patch with the
 * current settings, and passes the patched result with a progress tracker to installUpdate. A
 * missing item, a null patch result or a missing tracker each end in a notifier warning instead,
 * with nothing installed.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

suspend fun UpdateManager.installApplication(
    itemToInstall: String,
    installLocation: String,
    progress: ProgressController,
) {
    val p: OverviewStatusProvider.OverviewStatusProviderBackend = this.statusProvider
    val st: FeedStore = p.store
    val item = st.findLocal(itemToInstall, installLocation)

    if (item == null) {
        val result: String = strings[5]
        getNotifier().warn(result)
        return
    }
    val messages = this.strings
    val current = item.currentItem
    val key = current.key
    Logger.info(messages[4] + key)
    val settings = this.settingsProvider
    val updated = item.applyPatch(settings, true)

    if (updated == null) {
        val errorText = getI18n().tr(strings[0])
        getNotifier().warn(errorText)
        return
    }
    val flowProvider = this.itemFlowProvider
    val itm = item.currentItem
    val tracker = flowProvider.trackItem(itm, progress)
    // Without a tracker the install cannot go ahead, so the patched status code is logged and
    // shown to the user.
    if (tracker != null) {
        installUpdate(item, updated, tracker, false)
        return
    }
    val status = updated.status
    val statusCode = status.statusCode
    val suffix: String = strings[2]
    Logger.c(messages[8] + statusCode + suffix)
    val i18n = getI18n()
    val template = strings[6]
    val message = i18n.tr(template, statusCode)
    getNotifier().warn(message)
}
