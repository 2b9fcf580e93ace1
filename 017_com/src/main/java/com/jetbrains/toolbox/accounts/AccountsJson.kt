package com.jetbrains.toolbox.accounts

import kotlinx.serialization.Serializable

/**
 * Represents an accounts structure that wraps together all `ProviderInfo` and `UserInfo` objects.
 */
@Serializable
class AccountsJson(val providers: List<ProviderInfo> = emptyList(), val accounts: List<UserInfo> = emptyList())
