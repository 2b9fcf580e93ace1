/*
 * Exposes a read-only ConfigStore state; StateManager implements it with a privately settable
 * property.
 */
package com.jetbrains.toolbox

interface StateProvider {
    val state: ConfigStore
}
