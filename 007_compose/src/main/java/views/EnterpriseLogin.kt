/*
 * Wraps an enterprise account provider so that invoking the object from a coroutine starts its
 * login.
 */
package views

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import kotlinx.coroutines.CoroutineScope

internal class EnterpriseLogin(private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider)  {

    suspend operator fun invoke(scope: CoroutineScope) {
        enterpriseAccountProvider.login()
    }
}
