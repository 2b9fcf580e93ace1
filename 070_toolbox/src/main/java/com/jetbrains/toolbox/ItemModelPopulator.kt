/*
 * Fills the shell-script section of a ProductSettings model from the active token and
 * ItemGrouper's naming. The product flag needs an item that is not installing and has an IntelliJ
 * platform. Activation follows whether a token exists. The suspend variant does nothing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ProductSettings
import com.jetbrains.toolbox.model.RemoteConfig

/**
 * Populates product settings models with activation and shell script data.
 */
class ItemModelPopulator(
    private val settingsManager: SettingsManager,
    private val itemIndexer: ItemGrouper
) : ItemHandler {

    override fun populateModel(product: AppItem, model: ProductSettings) {
        val token = settingsManager.activeToken

        model.setShellScripts(
            RemoteConfig(
                isProduct = product.isNotInstalling && product.item.intellijPlatform != null,
                hasActivation = token != null,
                activationToken = token,
                fullShellScriptName = itemIndexer.buildFullName(product),
                shellScriptName = itemIndexer.resolveName(product),
                availableShellScripts = itemIndexer.groupByName(product).keys.toList()
            ),
        )
    }

    override suspend fun populateModelSuspend(product: AppItem, model: ProductSettings) {
    }
}
