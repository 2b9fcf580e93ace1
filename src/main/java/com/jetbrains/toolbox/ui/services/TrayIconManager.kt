package com.jetbrains.toolbox.ui.services

import com.jetbrains.toolbox.desktop.tray.TrayIcon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Manages [TrayIcon] instance.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class TrayIconManager(scope: CoroutineScope) {

  private val trayIcon = MutableStateFlow<TrayIcon?>(null)

  /**
   * Returns `true` if tray icon exists for this application: the icon is created and the system tray has taken it.
   */
  val visible: StateFlow<Boolean> = trayIcon.flatMapLatest { icon -> icon?.nativePointer?.map { it != null } ?: flowOf(false) }
    .stateIn(scope, SharingStarted.Eagerly, false)

  private lateinit var trayIconFactory: () -> TrayIcon

  /**
   * Must run before show(), because trayIconFactory is lateinit and show() would throw otherwise.
   */
  internal fun init(factory: () -> TrayIcon): TrayIcon {
    trayIconFactory = factory
    show()
    return trayIcon.value!!
  }

  fun show() {
    trayIcon.value = trayIconFactory()
  }

  /**
   * Replaces the icon with a new one from the factory, so the system tray shows it afresh.
   */
  fun updateIcon() {
    trayIcon.value?.hide()
    show()
  }

  /**
   * Throws if no icon is present, for example when hide() is called twice.
   */
  fun hide() {
    trayIcon.value!!.hide()
    trayIcon.value = null
  }
}
