package com.jetbrains.toolbox.accounts

/**
 * The provider of JetBrains Accounts.
 */
val AccountManager.jba: JetBrainsAccountProvider
  get() = providers.filterIsInstance<JetBrainsAccountProvider>().single()

/**
 * The provider of IDE Services accounts.
 */
val AccountManager.enterprise: ToolboxEnterpriseAccountProvider
  get() = providers.filterIsInstance<ToolboxEnterpriseAccountProvider>().single()

/**
 * The provider of Space accounts.
 */
val AccountManager.space: SpaceAccountProvider
  get() = providers.filterIsInstance<SpaceAccountProvider>().single()
