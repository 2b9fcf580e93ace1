/*
 * When run, passes the stored key, which may be null, to accept on the ActionHandler's config
 * provider.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

class KeyedTask internal constructor(
    private val actionHandler: ActionHandler,
    private val key: String?
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        actionHandler.getConfigProvider().accept(key)
    }
}
