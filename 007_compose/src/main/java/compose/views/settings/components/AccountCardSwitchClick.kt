/*
 * Returns a click handler that records an account-switch analytics event right away, then switches
 * to the other account in a coroutine on the provider; the trailing Unit makes the lambda return
 * Unit.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import org.jetbrains.crystal.EventGenerator
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.launch

internal fun AccountCardSwitchClick(
    statisticsManager: StatisticsManager,
    jba: JetBrainsAccountProvider,
    otherAccount: JetBrainsAccount
) = {
    statisticsManager.event(Counters.UI.JetBrainsAccount, EventAction.Switch + EventGenerator.Mouse)
    jba.launch {
        jba.switchAccount(otherAccount)
    }
    Unit
}
