/*
 * Builds the widget's main pane: a toolbar of section tabs plus a bell tab, then a box showing
 * either onboarding or the scrollable section list, with floating notification popups drawn over
 * it at the bottom. Scroll position is restored from the widget state entity and written back in
 * dp, so it survives density changes. Notification presentations are sorted newest first and split
 * into floating popups and the rest. Three helper composables turn what has been shown into
 * database changes: marking notifications read and moving popups into the notification center.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.rhizomedb.takeIfExists
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.notifications.NotificationPresentationEntity
import com.jetbrains.toolbox.platform.notifications.selectFloatingPresentations
import com.jetbrains.toolbox.rhizome.ui.DatabaseEffect
import com.jetbrains.toolbox.rhizome.ui.changeDatabaseAwait
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.tabstrip.IconTab
import com.jetbrains.toolbox.ui.navigation.FocusNavigationHost
import com.jetbrains.toolbox.ui.navigation.LocalFocusNavigation
import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.state.WidgetStateEntity
import fleet.kernel.change
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.SpacedColumn

private val WidgetSectionsPaneGap = 0.75.unit

@Composable
fun WidgetSectionsPane(
    widgetState: WidgetStateEntity,
    modifier: Modifier = Modifier,
) {
  FocusNavigationHost(modifier) {
    SpacedColumn(WidgetSectionsPaneGap) {
      val density = LocalDensity.current
      val scrollState = rememberScrollState()
      val listState = rememberWidgetSectionsListState(scrollState)
      val coroutineScope = rememberCoroutineScope()
      // The three ids work together: expandedSection is the last section the list reported
      // visible, justAddedSection is a restored section still waiting to be scrolled to, and
      // selectedTopBarSection is a clicked tab whose scroll has not yet finished.
      val expandedSectionId = remember { mutableStateOf<SectionId?>(null) }
      var expandedSection by expandedSectionId
      val justAddedSectionId = remember { mutableStateOf<SectionId?>(null) }
      var justAddedSection by justAddedSectionId
      val selectedTopBarSectionId = remember { mutableStateOf<SectionId?>(null) }
      var selectedTopBarSection by selectedTopBarSectionId
      // Starts at the first density, so the effect below does nothing on its first run and only
      // rescales when the density actually changes.
      val previousDensity = remember { mutableStateOf(density) }

      // Keep the scroll offset in dp when the density changes
      LaunchedEffect(density) {
        val oldDensity = previousDensity.value
        if (oldDensity != density) {
          // Converts through dp so the same content stays in view, e.g. 300 px at density 2 is 150
          // dp, which becomes 450 px at density 3.
          val scrollDp = with(oldDensity) { scrollState.value.toDp() }
          previousDensity.value = density
          scrollState.scrollTo(with(density) { scrollDp.roundToPx() })
        }
      }

      val orderedVisibleSections = widgetState.orderedVisibleRegistered().map { it.sectionId }
      // Sorting by the string form keeps the hidden-section order stable whatever order the entity
      // returns.
      val hiddenSections = widgetState.hiddenRegistered()
          .map { it.sectionId }
          .sortedBy { it.toString() }
      val focusNavigationState = LocalFocusNavigation.current
      // Runs after each committed composition, so focus navigation always follows the current
      // visible order; with no navigation host it is skipped.
      SideEffect {
        focusNavigationState?.setSectionOrder(orderedVisibleSections)
      }
      // Used as an effect key below, and set equality is by content, so that effect restarts only
      // when the visible sections change.
      val orderedVisibleSectionSet = orderedVisibleSections.toMutableSet()

      // These callbacks suspend until the database change is applied, so justAddedSection is set
      // only after the section is really shown.
      val showAddedSection = changeDatabaseAwait<SectionId> { sectionId ->
        widgetState.showSection(sectionId)
      }
      val saveScrollPosition = changeDatabaseAwait<Dp> { scrollPositionDp ->
        widgetState.saveScrollPosition(scrollPositionDp)
      }
      // Lets the long-running collector below read the current density without being restarted.
      val densityState = rememberUpdatedState(density)
      val scrollPositionPx = with(density) { widgetState.scrollPositionDp.roundToPx() }
      val widgetStateEid = widgetState.eid
      // Keyed on the entity id, so the saved position is applied once per widget state and not on
      // every recomposition.
      LaunchedEffect(widgetStateEid) {
        scrollState.scrollTo(scrollPositionPx)
      }
      LaunchedEffect(widgetStateEid) {
        // snapshotFlow emits the current offset and then each change, and every value is stored in
        // dp.
        snapshotFlow { scrollState.value }.collect { scrollPx ->
          saveScrollPosition(with(densityState.value) { scrollPx.toDp() })
        }
      }

      val notificationPresentations = NotificationPresentationEntity.all()
          .sortedByDescending { it.notification.receiveTime }
      val (popupNotificationPresentations, regularNotificationPresentations) =
        notificationPresentations.partition { it.state.isPopup }
      val floatingPopupPresentations = selectFloatingPresentations(notificationPresentations, 3, 1)
      val floatingPopupEids = floatingPopupPresentations.mapTo(mutableSetOf()) { it.eid }
      // Floating popups come first, then the remaining popups, then regular notifications;
      // filtering by floatingPopupEids keeps each presentation in the list once, and each group
      // keeps its newest-first order.
      val combinedNotificationPresentations = buildList {
        addAll(floatingPopupPresentations)
        addAll(popupNotificationPresentations.filterNot { it.eid in floatingPopupEids })
        addAll(regularNotificationPresentations.filterNot { it.eid in floatingPopupEids })
      }
      val notificationItems = combinedNotificationPresentations.map { it.notification }
      val popupItems = floatingPopupPresentations.map { it.notification }
      val notificationsState = remember { WidgetNotificationsState() }
      val isNotificationsActive = notificationsState.centerActive

      MarkNotificationsRead(combinedNotificationPresentations, floatingPopupEids, notificationsState)
      MovePopupsToNotificationCenterWhenReached(popupNotificationPresentations, notificationsState)
      MoveReplacedPopupsToNotificationCenter(floatingPopupPresentations)

      // No section tab is highlighted while the notification center is active, and a clicked tab
      // whose scroll is still running wins over the section the list reports as visible.
      val activeSectionForTabs = if (isNotificationsActive) {
        null
      } else {
        selectedTopBarSection ?: expandedSection
      }
      WidgetSectionsToolbar(
        visibleSections = orderedVisibleSections,
        hiddenSections = hiddenSections,
        activeSection = activeSectionForTabs,
        onSectionClick = { sectionId ->
          selectedTopBarSection = sectionId
          coroutineScope.launch {
            listState.scrollToSection(sectionId)
            // Cleared only after the scroll returns, so the clicked tab stays highlighted while
            // passing over other sections.
            selectedTopBarSection = null
          }
        },
        onSectionRestore = { sectionId ->
          coroutineScope.launch {
            showAddedSection(sectionId)
            justAddedSection = sectionId
          }
        },
      ) {
        TooltipArea(NotificationsTabTooltipText.localize(LocalI18n.current), delayMillis = 1200) {
          val notificationsBadge =
            if (combinedNotificationPresentations.any { presentation -> !presentation.state.isRead }) {
              Badge.Notification
            } else {
              Badge.None
            }
          IconTab(
            icon = GenericImageKeys.bell,
            selected = isNotificationsActive,
            badge = notificationsBadge,
            onClick = {
              coroutineScope.launch {
                notificationsState.openNotificationCenter(listState)
              }
            },
          )
        }
      }

      // Takes the height left under the toolbar and reports its root-space top and bottom, e.g.
      // top 40 with height 500 gives 40 to 540.
      Box(
        modifier = Modifier
            .weight(1f)
            .onGloballyPositioned { coordinates ->
              val top = coordinates.positionInRoot().y.roundToInt()
              notificationsState.updateContentBounds(top, top + coordinates.size.height)
            },
        contentAlignment = Alignment.TopStart,
      ) {
        // Onboarding replaces the list until it is dismissed; the popups below are drawn in either
        // case.
        if (!widgetState.onboardingDismissed) {
          WidgetOnboarding(modifier = Modifier.fillMaxSize())
        } else {
          WidgetSectionsList(
            modifier = Modifier.fillMaxSize(),
            scrollState = scrollState,
            listState = listState,
            onSectionVisible = { sectionId ->
              expandedSection = sectionId
              if (sectionId == selectedTopBarSection) {
                selectedTopBarSection = null
              }
            },
            notificationCenterContent = { pinnedMaxHeight ->
              WidgetNotificationCenter(
                notifications = notificationItems,
                popupNotifications = popupItems,
                state = notificationsState,
                pinnedMaxHeight = pinnedMaxHeight,
              )
            },
          ) { state ->
            orderedVisibleSections.forEach { sectionId ->
              key(sectionId) {
                state.renderSection(sectionId)
              }
            }
            // Scroll to a freshly restored section once it shows up in the list
            LaunchedEffect(justAddedSection, orderedVisibleSectionSet) {
              val addedSectionId = justAddedSection ?: return@LaunchedEffect
              // If the restored section is not in the list yet, the effect waits and runs again
              // when the visible set changes.
              if (addedSectionId in orderedVisibleSectionSet) {
                state.scrollToSection(addedSectionId)
                justAddedSection = null
              }
            }
          }
        }
        // Declared after the list inside the Box, so the popups are drawn on top of it.
        WidgetNotificationPopups(
          notifications = popupItems,
          state = notificationsState,
          modifier = Modifier.align(Alignment.BottomCenter),
        )
      }
    }
  }
}

@Composable
private fun MarkNotificationsRead(
    presentations: List<NotificationPresentationEntity>,
    floatingEids: Set<Int>,
    state: WidgetNotificationsState,
) {
  // A presentation counts as read once it is floating or the notifications state reports its
  // notification on screen; ones already read are left out.
  val readPresentations = presentations.filter { presentation ->
    !presentation.state.isRead &&
        (presentation.eid in floatingEids ||
            state.isOnScreen(presentation.notification.eid))
  }
  // Keyed by the eid list, so the change runs again only when that list differs; takeIfExists
  // skips entities deleted in the meantime.
  DatabaseEffect(readPresentations.map { it.eid }) {
    if (readPresentations.isEmpty()) return@DatabaseEffect
    change {
      readPresentations.forEach { presentation -> presentation.takeIfExists()?.markAsRead() }
    }
  }
}

@Composable
private fun MovePopupsToNotificationCenterWhenReached(
    popupPresentations: List<NotificationPresentationEntity>,
    state: WidgetNotificationsState,
) {
  // Nothing moves until the state reports that the popups have reached the notification center,
  // and then every popup presentation is moved.
  val presentationsToMove =
    if (state.popupsReachedNotificationCenter) {
      popupPresentations
    } else {
      emptyList()
    }
  DatabaseEffect(presentationsToMove.map { it.eid }) {
    if (presentationsToMove.isEmpty()) return@DatabaseEffect
    change {
      presentationsToMove.forEach { presentation ->
        presentation.takeIfExists()?.moveToNotificationCenter()
      }
    }
  }
}

// Popups that dropped out of the floating set since the last composition go to the notification center
@Composable
private fun MoveReplacedPopupsToNotificationCenter(
    floatingPresentations: List<NotificationPresentationEntity>,
) {
  // Holds the floating set from the last committed composition. For example, if it was {A, B} and
  // is now {B, C}, then A is moved.
  val previousFloatingPresentations = remember { mutableListOf<NotificationPresentationEntity>() }
  val floatingEids = floatingPresentations.mapTo(mutableSetOf()) { it.eid }
  val replacedPresentations = previousFloatingPresentations.filterNot { presentation ->
    presentation.eid in floatingEids
  }
  DatabaseEffect(replacedPresentations.map { it.eid }) {
    if (replacedPresentations.isEmpty()) return@DatabaseEffect
    change {
      replacedPresentations.forEach { presentation ->
        presentation.takeIfExists()?.moveToNotificationCenter()
      }
    }
  }
  // Updated only after commit, so the comparison above always uses the previous composition's set.
  SideEffect {
    previousFloatingPresentations.clear()
    previousFloatingPresentations.addAll(floatingPresentations)
  }
}

/**
 * Localized in the composable at the bell tab's tooltip.
 */
private val NotificationsTabTooltipText = trl("Notifications")
