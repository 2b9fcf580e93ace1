/*
 * Gives read-only access to the current AppInventory.
 */
package com.jetbrains.toolbox

interface ModelProvider {
    fun getState(): AppInventory
}
