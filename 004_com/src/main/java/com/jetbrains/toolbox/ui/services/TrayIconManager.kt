package com.jetbrains.toolbox.ui.services

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.desktop.tray.TrayIcon
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Manages [TrayIcon] instance.
 */
class TrayIconManager {

  private val trayIcon = MutableStateFlow<TrayIcon?>(null)

  /**
   * Returns `true` if tray icon exists for this application.
   */
  val visible: StateFlow<Boolean> = trayIcon.mapState { it != null }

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
   * Throws if no icon is present, for example when hide() is called twice.
   */
  fun hide() {
    trayIcon.value!!.hide()
    trayIcon.value = null
  }
}
