/*
 * Declares a single method that supplies an EntryCatalog to callers.
 */
package com.jetbrains.toolbox

interface DescriptorProvider {
    fun provide(): EntryCatalog
}
