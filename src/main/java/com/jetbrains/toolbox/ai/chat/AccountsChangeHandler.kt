/*
 * Decides AI availability from the signed-in accounts, records it in ChatCommonStateEntity within
 * a change block, then passes both accounts to worker, so the flag is stored before worker runs.
 */
package com.jetbrains.toolbox.ai.chat

import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.ai.chat.entities.ChatCommonStateEntity
import com.jetbrains.toolbox.enterprise.rest.AiServiceV2
import fleet.kernel.change

internal suspend fun ChatWorkerImpl.handleAccountsChange(pair: Pair<ToolboxEnterpriseAccount?, JetBrainsAccount?>) {
  val enterprise = pair.first
  val jb = pair.second
  val hasAI = if (enterprise == null && jb == null) {
    true // no account signed in
  }
  else if (enterprise != null) {
    // An enterprise account wins even when a JetBrains account is present; a missing AiServiceV2
    // or any value other than "true" yields false.
    enterpriseOptionsProvider.getService(AiServiceV2::class)?.aiEnabled == "true"
  }
  else {
    true
  }
  change {
    ChatCommonStateEntity.setAiServiceAvailable(hasAI)
  }
  worker(enterprise, jb)
}
