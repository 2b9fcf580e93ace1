/*
 * Supplies an EntryCatalog, either for a given action event or by default.
 */
package com.jetbrains.toolbox

interface ProviderSource {
    fun resolve(event: ActionEvent): EntryCatalog

    fun resolveDefault(): EntryCatalog
}
