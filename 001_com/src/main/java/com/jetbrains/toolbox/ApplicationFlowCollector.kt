package com.jetbrains.toolbox

// Collector that notifies every handler about each prepared item it receives
internal fun UpdateManager.collectApplicationFlow(): suspend (InstalledTool) -> Unit = { notifyApplication { onItemPrepared(it) } }
