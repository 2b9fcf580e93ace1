/*
 * Presents a Toolbox Enterprise user as an Account whose id is read from the user info.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountInfo

/**
 * Toolbox Enterprise account.
 */
class ToolboxEnterpriseAccount(provider: AccountProvider<out Account>, active: Boolean,
                               userInfo: ToolboxEnterpriseAccountInfo) : Account {
  /**
   * Unchecked cast, so the provider is exposed as AccountProvider<Account>.
   */
  override val provider = provider as AccountProvider<Account>

  override val active = active
  override val id: String
    get() = userInfo.id

  override val userInfo = userInfo
}
