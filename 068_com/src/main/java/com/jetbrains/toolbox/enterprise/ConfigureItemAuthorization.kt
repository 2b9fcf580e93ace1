/*
 * Builds an authorization header for an enterprise account from the token the provider fetches for
 * its id.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider

internal suspend fun ToolboxEnterpriseAccountProvider.configureItemAuthorizationHeader(account: ToolboxEnterpriseAccount): String {
  return getToken(account.id).authorizationHeader
}
