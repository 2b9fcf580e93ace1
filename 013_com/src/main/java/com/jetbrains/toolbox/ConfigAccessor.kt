/*
 * Exposes a config getter that always returns the shared empty repository reference.
 */
package com.jetbrains.toolbox

class ConfigAccessor private constructor() {
    val config: VcsRepoRef
        get() = VcsRepoRef.empty
}
