package com.jetbrains.toolbox.platform.notifications

/**
 * Scope of action button handlers on notifications.
 */
class HandlerScope internal constructor(internal val urlOpener: (url: String) -> Unit)
