/*
 * Exposes apply(Boolean), an update stream, and lists of local and remote sources.
 */
package com.jetbrains.toolbox

interface ItemSource2 {
    fun apply(value: Boolean): Boolean

    fun getUpdates(): ObservableSource<Unit>

    fun getLocalSources(): List<ProductInfo2>

    fun getRemoteSources(): List<ConfigWrapper>
}
