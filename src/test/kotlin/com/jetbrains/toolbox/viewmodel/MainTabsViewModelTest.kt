/*
 * Drives MainTabsViewModel with a real FeatureUsageLogger that writes into a list and a storage
 * manager whose state is a flow. After selecting Projects, it checks the model's state, the change
 * callback, the single logged event, and that a second model built on the same storage starts on
 * Projects.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogWriter
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.Storage
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The main page's tab switch as the main screen drives it: a chosen tab is reported, logged and
 * stored, so the next main page opens on it.
 */
class MainTabsViewModelTest {
  private val events = mutableListOf<LogEvent>()

  /**
   * Only the logger is used; calling any other member throws.
   */
  private val statistics = object : StatisticsManager {
    // The writer appends every logged event to events, which the test counts.
    override val logger = FeatureUsageLogger(1, "0123456789ab", "2.6.2.41321", 7, FeatureUsageLogWriter { events += it })
    override fun scheduleStateCollectionTask(task: suspend () -> Unit) = error("not used")
    override suspend fun forcedDumpJBAnalytics() = error("not used")
    override suspend fun openEventLog() = error("not used")
    override suspend fun reportToolStatuses(tools: Map<ChannelId, ToolInstance>) = error("not used")
    override fun reportUserStates(accountManager: AccountManager) = error("not used")
    override fun reportRegion(region: UIRegion) = error("not used")
  }

  /**
   * Starts on Tools. The second model later reads the selection back from this flow.
   */
  private val storage = object : StorageManager {
    override val storage = MutableStateFlow(Storage(selectedMainPageTab = Tab.Tools))
  }

  @Test
  fun `the chosen tab is kept for the next main page`() {
    val changes = mutableListOf<Tab>()
    val tabs = MainTabsViewModel(statistics, storage) { changes += it }
    // The initial state lists both tabs in order, with Tools selected at index 0.
    assertEquals(MainTabsState(listOf(Tab.Tools, Tab.Projects), Tab.Tools, 0), tabs.state.value)

    tabs.selectTab(Tab.Projects)

    assertEquals(MainTabsState(listOf(Tab.Tools, Tab.Projects), Tab.Projects, 1), tabs.state.value)
    // The callback runs once, with the newly chosen tab.
    assertEquals(listOf(Tab.Projects), changes)
    assertEquals(1, events.size)
    // A fresh model on the same storage reads Projects, so the choice was written to storage and
    // not only held in the first model.
    assertEquals(Tab.Projects, MainTabsViewModel(statistics, storage) {}.state.value.selectedTab)
  }
}
