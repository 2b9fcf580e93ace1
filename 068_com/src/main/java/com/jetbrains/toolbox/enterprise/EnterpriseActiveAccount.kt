/*
 * Lets a coroutine wait for a provider's enterprise account and get it as a non-null value.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.util.firstNotNull

internal suspend fun ToolboxEnterpriseAccountProvider.awaitEnterpriseAccount(): ToolboxEnterpriseAccount {
    // The result comes from firstNotNull applied to activeAccount, so the caller gets an account,
    // never null.
    return firstNotNull(activeAccount)
}
