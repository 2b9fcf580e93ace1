/*
 * Builds the enterprise feed filter provider on each call, taking its download, account and
 * enterprise config dependencies from the Koin scope; the parameters holder is ignored.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProvider
import com.jetbrains.toolbox.network.DownloadManager

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class EnterpriseFeedFilterProviderFactory : (Scope, ParametersHolder) -> Any {

    /**
     * The Any return type means callers get an untyped instance and must cast it themselves.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any =
        EnterpriseFeedFilterProvider(
            downloadManager = scope.get<DownloadManager>(),
            accountManager = scope.get<AccountManager>(),
            enterpriseConfigManager = scope.get<EnterpriseConfigManager>(),
        )
}
