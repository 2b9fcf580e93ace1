package com.jetbrains.toolbox.ai.chat

import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.ai.chat.entities.ChatCommonStateEntity
import com.jetbrains.toolbox.enterprise.rest.AiServiceV2
import fleet.kernel.change
import kotlin.Pair

/**
 * For an enterprise account, a missing AiServiceV2 or an aiEnabled other than exactly "true"
 * counts as disabled.
 */
suspend fun ChatWorkerImpl.checkAiAvailability(account: Pair<ToolboxEnterpriseAccount?, JetBrainsAccount?>) {
    val (proAccount, jbAccount) = account
    // Without an enterprise account AI is available; with one, its AI service must report it enabled.
    val isAiServiceAvailable =
        proAccount?.let { enterpriseOptionsProvider.getService(AiServiceV2::class)?.aiEnabled == "true" } != false
    // Stored before worker runs, so the flag is set even if the worker fails.
    change {
        ChatCommonStateEntity.setAiServiceAvailable(isAiServiceAvailable)
    }
    worker(proAccount, jbAccount)
}
