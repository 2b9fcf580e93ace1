package com.jetbrains.toolbox.enterprise

import kotlinx.coroutines.flow.FlowCollector

/**
 *  Passes on only admin-level configs without overridden auth whose account is missing or expired.
 */
class EnterpriseConfigFilterCollector(
    private val downstream: FlowCollector<EnterpriseConfigAndAccount>
) : FlowCollector<EnterpriseConfigAndAccount> {
    override suspend fun emit(value: EnterpriseConfigAndAccount) {
        val config = value.config
        // account?.expired != false holds for a missing account, a null flag or true, so only an
        // unexpired account blocks.
        if (config.isAdminLevelConfig() && !config.isOverriddenAuth() && value.account?.expired != false) {
            downstream.emit(value)
        }
    }
}
