/*
 * Records a mouse-triggered settings-open event with the statistics manager, then navigates to a
 * new settings screen on each invocation.
 */
package views

import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import org.jetbrains.crystal.EventGenerator
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen

internal class OpenSettingsAction(
    private val statisticsManager: StatisticsManager,
    private val navigator: Navigator
) {
    suspend operator fun invoke() {
        // The event is recorded before navigating, so it is counted even if navigation then fails.
        statisticsManager.event(Counters.UI.SelfSettings, EventAction.Open + EventGenerator.Mouse)
        navigator.navigate(Screen.Settings())
    }
}
