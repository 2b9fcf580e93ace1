/*
 * Shows every window entity stored in the database as a Compose Swing window or dialog. It keeps
 * each one's size, position, scale, decorations, background and popups in step with database state
 * and user settings. run starts the Mac customization and, once the store's context is ready,
 * hands this service to launchWindowsApp. appImpl composes one block per entity, keyed by id and
 * ordered by eid. Container picks SwingWindow or SwingDialog by type. The block then lays out the
 * header and content and shows the popups held by the window's modal dialog manager through Popup.
 * Closing a window hides it and deletes its entity, which removes it from the next composition.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import com.jetbrains.toolbox.desktop.window.toHeaderBridge
import java.awt.Color
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingDialog
import androidx.compose.ui.awt.SwingWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowDecoration
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberDialogState

import com.jetbrains.app.desktop.compose.ComposeModalDialogManager
import com.jetbrains.app.desktop.compose.LocalModalDialogManager
import com.jetbrains.app.desktop.compose.ModalDialogInfo
import com.jetbrains.app.desktop.compose.ModalDialogScope
import com.jetbrains.app.os.Os
import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.macos.WindowEventsMonitor
import com.jetbrains.toolbox.rhizome.ui.DatabaseEffect
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.rhizome.ui.RhizomeComposeContextProvider
import com.jetbrains.toolbox.desktop.clipboard.Clipboard
import androidx.compose.ui.window.FrameWindowScope
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.CommonComposeSetupBase
import com.jetbrains.toolbox.ui.LocalBackgroundColors
import com.jetbrains.toolbox.ui.LocalNativeWindowHeaderBridge
import com.jetbrains.toolbox.ui.LocalUseBackgroundGradients
import com.jetbrains.toolbox.ui.LocalWindowHeaderContentManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.Resources

import fleet.kernel.transactor

import java.awt.Dimension
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

import javax.swing.JFrame

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.hotkeys.KeyEventHandler
import org.jetbrains.crystal.hotkeys.KeyEventHandlerImpl
import org.jetbrains.crystal.hotkeys.LocalKeyEventHandler
import org.jetbrains.crystal.theme.CrystalPalette
import org.tinylog.kotlin.Logger

/**
 * settingsManager is used only to build uiScale. extraCompositionLocals are appended after the
 * fixed locals of every window. nativeMenuBar is invoked only on Mac and only for WINDOW entities.
 */
class ComposeWindowsService(
  private val composeWindowManager: ComposeWindowManager,
  private val composeSetup: CommonComposeSetupBase,
  private val rhizomeComposeContextProvider: RhizomeComposeContextProvider,
  private val exitTrigger: ExitTrigger,
  settingsManager: SettingsManager,
  internal val coroutineScope: CoroutineScope,
  internal val clipboard: Clipboard,
  private val extraCompositionLocals: List<ProvidedValue<*>>,
  private val nativeMenuBar: (@Composable FrameWindowScope.() -> Unit)? = null,
) {
  /**
   * Reads the scale synchronously as the initial value, so the first composition already sees the
   * user's scale. WhileSubscribed keeps the upstream settings collection running only while some
   * window collects it.
   */
  private val uiScale: StateFlow<Float> = settingsManager.settings
    .map { it.ui.scale }
    .stateIn(
      coroutineScope, SharingStarted.WhileSubscribed(), settingsManager.settings.value.ui.scale
    )

  /**
   * Both launches run independently on coroutineScope; the Mac customization is not awaited before
   * windows start.
   */
  fun run() {
    if (Os.isMac) {
      coroutineScope.launch {
        with(macComposeCustomization) {
          runOnMac()
        }
      }
    }

    coroutineScope.launch {
      // Suspends until the provider completes the context, so no window is composed before the
      // database context exists.
      val rhizomeContext = rhizomeComposeContextProvider.rhizomeContext.await()
      // launchWindowsApp provides the application's scopes, the store's context and the clipboard to every window.
      withContext(rhizomeContext) {
        launchWindowsApp(this@ComposeWindowsService, rhizomeContext)
      }
    }
  }

  /**
   * Maps the entity flag onto Compose's decoration; a fresh Undecorated instance is created on
   * each call.
   */
  internal fun windowDecorationFromFlag(undecorated: Boolean): WindowDecoration =
    if (undecorated) WindowDecoration.Undecorated() else WindowDecoration.SystemDefault

  @Composable
  internal fun appImpl() {
    // Sorting by eid gives a stable composition order. key(windowId) ties remembered state to the
    // id, so deleting one window does not shift the state of the others.
    WindowEntity.all().toList().sortedBy { it.eid }.forEach { windowEntity ->
      val windowId = windowEntity.id
      key(windowId) {
        // Stays null until the LaunchedEffect below stores the AWT window, so a close before then
        // only deletes the entity.
        var awtWindow: Window? by remember(windowId) { mutableStateOf<Window?>(null) }

        // Captured when this block is composed; the close step later paints the AWT background
        // with it.
        val initialBackground = CrystalPalette.General.windowBackground.current
        val deleteWindow = changeDatabase { delete(windowEntity) }
        val undecorated = windowEntity.info.undecorated

        // Paints the background and hides the AWT window first, and only then deletes the entity
        // whose removal disposes this block.
        val closeCallback = {
          awtWindow?.windowBackgroundFlashingOnCloseFixHack(undecorated, initialBackground)

          awtWindow?.isVisible = false
          deleteWindow()
        }

        // Every window gets its own exception handler factory, which closes the window through
        // closeCallback on an unhandled error.
        WithRhizomeSaveableStateRegistry(
          windowId,
          LocalWindowExceptionHandlerFactory provides
            createExceptionHandlerFactory(
              windowEntity.info.title,
              windowEntity.info.exceptionHandler,
              closeCallback
            )
        ) {
          // Not keyed, but it sits inside key(windowId), so each window id keeps its own handler.
          val keyEventHandler = remember {
            KeyEventHandlerImpl()
          }

          val modalDialogManager = remember(windowId) {
            ComposeModalDialogManager()
          }

          Logger.debug("Window ${windowEntity.info.title} is showing")

          // Recorded on every recomposition of this block. Only the value seen by the first run of
          // the LaunchedEffect at the end is logged.
          val startTime = System.currentTimeMillis()

          Container(
            windowEntity = windowEntity,
            closeCallback = closeCallback,
            keyEventHandler = keyEventHandler,
          ) { windowEntity, windowState ->
            val windowInfo = windowEntity.info
            RhizomeFocusWorker(windowId)
            RhizomeListeners(windowId)
            val settingsScale by uiScale.collectAsState()
            // The scale the window's size and position were last adjusted to; it starts equal to
            // the settings scale.
            var currentScale by remember { mutableStateOf(settingsScale) }

            composeSetup.WithCommonLocalsAndTheme(
              LocalNativeWindowHeaderBridge provides
                windowInfo.customTitleBar?.toHeaderBridge(),
              LocalKeyEventHandler provides keyEventHandler,
              LocalModalDialogManager provides modalDialogManager,
              LocalWindowId provides windowId,
              *extraCompositionLocals.toTypedArray()
            ) {
              val headerContentManager = remember {
                WindowHeaderContentManager()
              }

              CompositionLocalProvider(
                LocalWindowHeaderContentManager provides headerContentManager
              ) {
                Column {
                  WindowHeader(
                    undecorated = windowInfo.undecorated
                  )
                  Row {
                    // Without a grow policy the content fills the window. With one, the content is
                    // measured at its natural size on the growing axes and the window is resized
                    // to fit.
                    val growPolicy = windowInfo.growPolicy
                    if (growPolicy == null)
                      windowEntity.content(this@Container, windowEntity)
                    else {
                      val density = LocalDensity.current
                      // Unbounded wrap lets content exceed the window's constraints. For example,
                      // growsVertical alone ignores the max height but keeps width constrained.
                      val box = if (growPolicy.growsVertical && growPolicy.growsHorizontal)
                        Modifier.wrapContentSize(unbounded = true)
                      else if (growPolicy.growsVertical) Modifier.wrapContentHeight(unbounded = true)
                      else if (growPolicy.growsHorizontal) Modifier.wrapContentWidth(unbounded = true)
                      else Modifier
                      // Runs after each layout pass and reads currentScale at that moment, so a
                      // scale change also feeds into content-driven sizing.
                      Box(modifier = box.onGloballyPositioned { coordinates ->
                        with(density) { resizeWindow(windowState, coordinates, windowInfo.anchor, currentScale) }
                      }) {
                        windowEntity.content(this@Container, windowEntity)
                      }
                    }
                  }
                }
              }

              // Each dialog is keyed by its info object, so its DialogWindow and state survive
              // other dialogs being added or removed.
              modalDialogManager.dialogs.forEach { dialog ->
                key(dialog) {
                  Popup(
                    info = dialog,
                    closeCallback = {
                      modalDialogManager.closePopup(dialog)
                    }
                  )
                }
              }

              // window comes from WindowScope; storing it lets closeCallback reach the AWT window.
              LaunchedEffect(window) {
                awtWindow = window
              }
              // Updated state lets the scale effect read the current position and size without
              // restarting whenever they change.
              val latestPosition by rememberUpdatedState(windowState.position)
              val latestSize by rememberUpdatedState(windowState.size)
              // Rescales by the ratio of new to old scale. For example, going from 1.0 to 1.25
              // turns 800x600 into 1000x750 and an absolute position of (100,200) into (125,250).
              LaunchedEffect(settingsScale) {
                // True on the first run, since currentScale starts equal to settingsScale, so
                // nothing is resized at startup.
                if (currentScale == settingsScale) return@LaunchedEffect

                val ratio = settingsScale / currentScale
                // Size is scaled only without a grow policy; grow-policy windows are sized from
                // their content by resizeWindow.
                if (windowInfo.growPolicy == null) windowState.size = latestSize * ratio

                val position = latestPosition
                // Non-absolute positions are left to the platform or their alignment and are not
                // scaled.
                if (position is WindowPosition.Absolute) {
                  windowState.position = WindowPosition(position.x * ratio, position.y * ratio)
                }

                currentScale = settingsScale
              }

              // Reapplied whenever minSize changes. The dp value is truncated to whole AWT units,
              // so 400.7dp becomes 400.
              LaunchedEffect(windowInfo.minSize) {
                val minSize = windowInfo.minSize
                window.minimumSize = Dimension(minSize.width.value.toInt(), minSize.height.value.toInt())
              }

              // On Linux the window is raised each time the entity becomes visible.
              if (Os.isLinux) {
                DatabaseEffect(windowEntity.isVisible) { isVisible ->
                  if (isVisible) window.toFront()
                }
              }

              // Dialogs return early; only WINDOW entities report minimize changes to
              // composeWindowManager.
              DatabaseEffect(windowEntity.isMinimized) { isMinimized ->
                if (windowInfo.type == WindowType.DIALOG) return@DatabaseEffect

                composeWindowManager.onWindowStateChange(windowInfo, isMinimized)
              }

              val useGradients = LocalUseBackgroundGradients.current
              val backgroundSpots by LocalBackgroundColors.current
              val windowDescriptor = LocalWindowDescriptor.current

              // Uses the gradient spots' default background when gradients are on, otherwise the
              // island background; it is recomputed only when either input changes.
              val background =
                remember(backgroundSpots, useGradients) {
                  if (useGradients) backgroundSpots.defaultBackground
                  else CrystalPalette.General.islandBackground
                }

              val backgroundColor = background.current
              // Runs for each new colour, but only decorated WINDOW entities get it; the applier
              // is invoked with this coroutine scope.
              LaunchedEffect(backgroundColor) {
                when {
                  windowInfo.type != WindowType.WINDOW -> return@LaunchedEffect
                  windowInfo.undecorated -> return@LaunchedEffect
                }

                BackgroundColorApplier(windowInfo, windowDescriptor, backgroundColor)(this)
              }

              // Keyed on undecorated, so switching back to decorated resets the flag and the UI
              // update runs again.
              var decorationsApplied by remember(windowInfo.undecorated) { mutableStateOf(false) }
              // Reruns when the window, undecorated or minimize state changes. The flag limits the
              // rootPane UI update to once per decoration setting, and only for JFrame windows.
              DatabaseEffect(window, windowInfo.undecorated, windowEntity.isMinimized) { _, undecorated, _ ->
                if (windowInfo.type != WindowType.WINDOW) return@DatabaseEffect
                if (undecorated || decorationsApplied) return@DatabaseEffect

                (window as? JFrame)?.rootPane?.updateUI()
                decorationsApplied = true
              }

              if (windowInfo.closeOnFocusLost) {
                // On focus loss, closes only the first popup marked closeOnClickOutside. The break
                // leaves others open until the next change in focus or the dialog list.
                DatabaseEffect(windowEntity.isFocused, modalDialogManager.dialogs.toList()) { isFocused, dialogs ->
                  if (isFocused) return@DatabaseEffect

                  for (popup in dialogs) {
                    if (popup.closeOnClickOutside) {
                      modalDialogManager.closePopup(popup)
                      break
                    }
                  }
                }
              }

              // Keyed on the entity, so the startup time is logged once per window.
              LaunchedEffect(windowEntity) {
                Logger.debug("Window ${windowInfo.title} is shown in ${System.currentTimeMillis() - startTime} ms")
              }
            }
          }
        }
      }
    }

    // Keeps a before-exit callback registered while appImpl is composed. If the composition leaves
    // first, cancellation unregisters it.
    LaunchedEffect(Unit) {
      awaitAppExit()
    }
  }

  /**
   * Places the popup relative to the host window's descriptor. A NaN host coordinate counts as 0
   * and an unspecified popup offset as zero. For example, a host at (200dp,100dp) with offset
   * (20dp,30dp) puts the popup at (220dp,130dp). The dialog state is remembered, so position and
   * size are taken when the popup first appears.
   */
  @Composable
  private fun Popup(
    info: ModalDialogInfo,
    closeCallback: () -> Unit
  ) {
    val windowDescriptor = LocalWindowDescriptor.current
    val base = DpOffset(
      windowDescriptor.position.x.takeIf { !it.value.isNaN() } ?: 0.dp,
      windowDescriptor.position.y.takeIf { !it.value.isNaN() } ?: 0.dp
    )
    val offsetInitial = (info
      .position
      .takeIf { it != DpOffset.Unspecified }
      ?: DpOffset.Zero)
    val popupPosition = DpOffset(
      x = offsetInitial.x + base.x,
      y = offsetInitial.y + base.y
    )
    val dialogState = rememberDialogState(
      position = WindowPosition(popupPosition.x, popupPosition.y),
      size = info.size
    )
    DialogWindow(
      onCloseRequest = closeCallback,
      state = dialogState,
      undecorated = true,
      resizable = false,
      alwaysOnTop = true
    ) {
      // Closing the scope closes the popup.
      val scope = object : ModalDialogScope {
        override fun close() {
          closeCallback()
        }
      }

      info.content(scope)

      // Runs once so the popup starts focused, which the focus-loss listener below relies on.
      LaunchedEffect(Unit) {
        window.toFront()
        window.requestFocus()
      }

      LaunchedEffect(dialogState.position, dialogState.size) {
        Logger.debug("Popup bounds changed: ${dialogState.position}, ${dialogState.size}")
      }

      if (info.closeOnClickOutside) {
        LaunchedEffect(Unit) {
          // Losing focus closes the popup through the same scope as its content.
          window.addWindowFocusListener(object : WindowAdapter() {
            override fun windowLostFocus(e: WindowEvent?) {
              scope.close()
            }
          })
        }
      }

      // onOpened fires when the popup enters composition and onClosed when it leaves, for example
      // after closePopup drops it from the list.
      DisposableEffect(Unit) {
        info.onOpened()
        onDispose {
          info.onClosed()
        }
      }
    }
  }

  /**
   * Chooses SwingWindow for WINDOW and SwingDialog for DIALOG entities. Both get a
   * RhizomeWindowState and a request worker for it, and pass that same state to content. Each
   * hides itself and skips content once its entity no longer exists. Each provides a remembered
   * window descriptor built from the entity, state, scope, transactor and closeCallback.
   */
  @Composable
  private fun Container(
    windowEntity: WindowEntity,
    closeCallback: () -> Unit,
    keyEventHandler: KeyEventHandler,
    content: @Composable WindowScope.(WindowEntity, WindowState) -> Unit
  ) {
    val windowInfo = windowEntity.info
    val windowId = windowEntity.id
    val transactor = LocalRhizomeContext.current.transactor

    when (windowInfo.type) {
      WindowType.WINDOW -> {
        val state = RhizomeWindowState(windowEntity)
        WindowStateRequestWorker(windowId = windowId, windowState = state)

        SwingWindow(
          onCloseRequest = closeCallback,
          state = state,
          visible = windowEntity.isVisible,
          title = windowInfo.title,
          icon = Resources.appLogo(),
          decoration = windowDecorationFromFlag(undecorated = windowInfo.undecorated),
          transparent = false,
          resizable = windowInfo.resizable,
          enabled = true,
          focusable = true,
          alwaysOnTop = windowInfo.alwaysOnTop,
          onPreviewKeyEvent = keyEventHandler::handlePreviewKeyEvent,
          onKeyEvent = keyEventHandler::handleKeyEvent,
          init = {}
        ) {
          if (Os.isMac) {
            nativeMenuBar?.invoke(this)
          }
          // The entity can be deleted while this composition still runs; hiding and returning
          // keeps content from reading a deleted entity.
          if (!windowEntity.exists()) {
            window.isVisible = false
            return@SwingWindow
          }

          // Remembered once per window composition, so later entity changes do not rebuild the
          // descriptor.
          val descriptor = remember {
            createWindowDescriptor(windowEntity, state, this, transactor, closeCallback)
          }

          CompositionLocalProvider(
            LocalWindowDescriptor provides descriptor
          ) {
            content(windowEntity, state)
          }
        }
      }

      WindowType.DIALOG -> {
        val state = RhizomeWindowState(windowEntity)
        WindowStateRequestWorker(windowId = windowId, windowState = state)
        val focusable = true

        SwingDialog(
          onCloseRequest = closeCallback,
          state = state.asDialogState(),
          visible = windowEntity.isVisible,
          title = windowInfo.title,
          icon = Resources.appLogo(),
          decoration = windowDecorationFromFlag(undecorated = windowInfo.undecorated),
          transparent = false,
          resizable = windowInfo.resizable,
          enabled = true,
          focusable = focusable,
          alwaysOnTop = windowInfo.alwaysOnTop,
          onPreviewKeyEvent = keyEventHandler::handlePreviewKeyEvent,
          onKeyEvent = keyEventHandler::handleKeyEvent,
          init = {
            it.type = Window.Type.POPUP
            it.rootPane.putClientProperty("Window.style", "small")
            it.rootPane.putClientProperty("Window.hidesOnDeactivate", false)
          }
        ) {
          if (!windowEntity.exists()) {
            window.isVisible = false
            return@SwingDialog
          }

          if (Os.isMac && windowInfo.closeOnFocusLost && !focusable) {
            // The monitor calls closeCallback and is detached through deleteObservers when the
            // effect leaves or the window changes.
            DisposableEffect(window) {
              val eventsMonitor = WindowEventsMonitor.install(window) {
                closeCallback()
              }

              onDispose {
                eventsMonitor.deleteObservers()
              }
            }
          }

          val descriptor = remember {
            // The dialog descriptor is built from the dialog view of the same state that content
            // receives.
            createDialogDescriptor(windowEntity, state.asDialogState(), this, transactor, closeCallback)
          }

          CompositionLocalProvider(
            LocalWindowDescriptor provides descriptor
          ) {
            content(windowEntity, state)
          }
        }
      }
    }
  }

  /**
   * Suspends until the exit trigger runs its before-exit callbacks. The isActive check skips
   * resuming after cancellation, and cancellation unregisters the callback.
   */
  private suspend fun awaitAppExit() {
    suspendCancellableCoroutine<Unit> { continuation ->
      val callback: () -> Unit = {
        if (continuation.isActive) continuation.resume(Unit)
      }

      exitTrigger.beforeExit(callback)

      continuation.invokeOnCancellation {
        exitTrigger.unregisterBeforeExitCallback(callback)
      }
    }
  }

  /**
   * If there is no custom handler, the elvis rethrows inside runCatching. That happens too when
   * the handler itself throws. Either way the error is logged with the window title and the window
   * is closed. A custom handler that returns normally keeps the window open.
   */
  private fun createExceptionHandlerFactory(
    windowTitle: String,
    customHandler: WindowExceptionHandler?,
    closeCallback: () -> Unit
  ) = WindowExceptionHandlerFactory {
    WindowExceptionHandler { exception ->
      runCatching {
        customHandler?.onException(exception) ?: throw exception
      }.onFailure {
        Logger.error(it, "Unhandled exception in a window '$windowTitle'")
        closeCallback()
      }
    }
  }
}

/**
 * Resizes the window to the scaled size of its content, keeping the given anchor in place.
 */
internal fun Density.resizeWindow(
    windowState: WindowState,
    contentCoordinates: LayoutCoordinates,
    anchor: Alignment,
    scale: Float,
) {
    // Converts the content's pixel size to dp, then multiplies by scale. For example, 300x200 px
    // at density 2 gives 150x100dp, and at scale 1.25 that becomes 187.5x125dp.
    val contentSize = toDpSize(contentCoordinates.size) * scale
    val windowRect = WindowRect(windowState.position, windowState.size).updateSize(contentSize, anchor)
    // Position and size are written together from one rect, so the anchor adjustment and the new
    // size apply as a single update.
    windowState.updateRect(windowRect)
    Logger.trace { "Window content resized. WindowDescriptor position=${windowState.position}, size=${windowState.size}" }
}

/**
 * Sets the AWT background just before the window is hidden. Undecorated windows get white with
 * alpha 1 of 255, and decorated ones get the captured Compose colour converted through its ARGB
 * value.
 */
private fun Window.windowBackgroundFlashingOnCloseFixHack(
    isUndecorated: Boolean,
    color: ComposeColor,
) {
    if (isUndecorated) {
        val transparentColor = Color(255, 255, 255, 1)
        background = transparentColor
    } else {
        background = Color(color.toArgb())
    }
}
