/*
 * Runs a Compose desktop application inside the Rhizome database context and shows one Swing
 * window or dialog for each WindowEntity in the database. Each window gets its own keyboard
 * runtime, modal dialog manager, text focus tracker and composition locals. Its entity content is
 * laid out under a header, and its modal dialogs open as separate undecorated popup windows placed
 * relative to the owning window. Closing goes through a callback that hides the AWT window and
 * deletes the entity, which drops the window from the composition loop. Database-driven effects
 * keep visibility, minimization, focus loss, UI scale and background in step with the window.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.MaterialTheme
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
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowDecoration
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.awaitApplication
import androidx.compose.ui.window.rememberDialogState
import com.jetbrains.app.desktop.compose.ComposeModalDialogManager
import com.jetbrains.app.desktop.compose.LocalModalDialogManager
import com.jetbrains.toolbox.ui.LocalNativeWindowHeaderBridge
import org.jetbrains.crystal.LocalWindowDescriptor
import com.jetbrains.toolbox.ui.LocalWindowHeaderContentManager
import com.jetbrains.app.desktop.compose.ModalDialogInfo
import com.jetbrains.app.desktop.compose.ModalDialogScope
import com.jetbrains.toolbox.ui.window.WindowHeaderContentManager
import com.jetbrains.app.desktop.compose.input.KeyEventHandler
import com.jetbrains.app.desktop.compose.input.KeyboardRuntime
import com.jetbrains.app.desktop.compose.input.LocalKeyboardRuntime
import com.jetbrains.app.os.Os
import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.desktop.clipboard.Clipboard
import com.jetbrains.toolbox.desktop.window.toHeaderBridge
import com.jetbrains.toolbox.macos.WindowEventsMonitor
import com.jetbrains.toolbox.rhizome.ui.DatabaseEffect
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.rhizome.ui.RhizomeComposeContextProvider
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.CommonComposeSetupBase
import com.jetbrains.toolbox.ui.LocalShowBackgroundEffects
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.Resources
import com.jetbrains.toolbox.ui.actions.UIDataKeys
import com.jetbrains.toolbox.ui.actions.WithActionContext
import com.jetbrains.toolbox.ui.components.LocalBackground
import com.jetbrains.toolbox.ui.input.LocalTextInputFocus
import com.jetbrains.toolbox.ui.input.TextInputFocusTracker
import fleet.kernel.change
import fleet.kernel.transactor
import java.awt.Dimension
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import org.jetbrains.crystal.theme.CrystalPalette
import org.tinylog.kotlin.Logger

/**
 * The list in extraCompositionLocals is appended to every window's composition locals.
 * nativeMenuBar is invoked only for WINDOW-type entities on macOS.
 */
class ComposeWindowsService(
	private val composeWindowManager: ComposeWindowManager,
	private val composeSetup: CommonComposeSetupBase,
	private val rhizomeComposeContextProvider: RhizomeComposeContextProvider,
	private val exitTrigger: ExitTrigger,
	settingsManager: SettingsManager,
	private val coroutineScope: CoroutineScope,
	private val clipboard: Clipboard,
	private val extraCompositionLocals: List<ProvidedValue<*>>,
	private val nativeMenuBar: (@Composable FrameWindowScope.() -> Unit)? = null
) {
	/**
	 * Returns immediately; both bodies run in coroutineScope. The Rhizome context is awaited first
	 * and used as the coroutine context, so the application composition runs inside it, and it is
	 * also provided as LocalRhizomeContext for code below.
	 */
	fun run() {
		if (Os.isMac())
			coroutineScope.launch {
				runMacOsBody()
			}
		coroutineScope.launch {
			with(rhizomeComposeContextProvider.rhizomeContext.await()) {
				withContext(this) {
					awaitApplication {
						CompositionLocalProvider(LocalRhizomeContext provides this@with) {
							appImpl()
						}
					}
				}
			}
		}
	}

	/**
	 * Upstream settings are collected only while a window collects this flow. The initial value is
	 * read synchronously from the current settings, so the first composition already has the
	 * configured scale.
	 */
	private val uiScale = settingsManager.settings
		.map { it.ui.scale }
		.stateIn(coroutineScope, SharingStarted.WhileSubscribed(), settingsManager.settings.value.ui.scale)

	/**
	 * Maps the entity's undecorated flag to the decoration passed to SwingWindow and SwingDialog.
	 */
	internal fun windowDecorationFromFlag(undecorated: Boolean): WindowDecoration = when {
		undecorated -> WindowDecoration.Undecorated()
		else -> WindowDecoration.SystemDefault
	}

	@Composable
	private fun appImpl() {
		// Sorting by id keeps the order stable between recompositions. key(windowId) ties
		// remembered state to one entity, so deleting a window does not shift state onto its
		// neighbours.
		for (windowEntity in WindowEntity.all().toList().sortedBy { it.id }) {
			val windowId = windowEntity.id
			key(windowId) {
				// Filled by LaunchedEffect(window) further down and stays null until that effect
				// runs, which is why the close callback uses safe calls.
				var awtWindow by remember(windowId) { mutableStateOf<Window?>(null) }
				val backgroundColor = CrystalPalette.General.windowBackground.current
				val closeCallbackDb = changeDatabase { windowEntity.delete() }
				val undecorated = windowEntity.info.undecorated
				// The window is hidden before the entity is deleted, so it is no longer on screen
				// while the deletion reaches the composition and removes it.
				val closeCallback = {
					awtWindow?.windowBackgroundFlashingOnCloseFixHack(undecorated, backgroundColor)
					awtWindow?.isVisible = false
					closeCallbackDb()
				}
				// The exception handler factory is built from this entity's title, its optional
				// custom handler and the same close callback.
				WithRhizomeSaveableStateRegistry(
					windowId,
					LocalWindowExceptionHandlerFactory provides createExceptionHandlerFactory(
						windowEntity.info.title,
						windowEntity.info.exceptionHandler,
						closeCallback
					)
				) {
					val keyboardRuntime = remember { KeyboardRuntime() }
					val textInputFocus = remember { TextInputFocusTracker() }
					val modalDialogManager = remember(windowId) { ComposeModalDialogManager() }
					Logger.debug("Window ${windowEntity.info.title} is showing")
					// Read by the "opened" log effect below to report how long the first
					// composition took.
					val startTime = System.currentTimeMillis()

					// Container picks SwingWindow or SwingDialog from the entity type and calls
					// back with the entity and its window state.
					Container(windowEntity, closeCallback, keyboardRuntime) { windowEntity, windowState ->
						val windowInfo = windowEntity.info
						RhizomeFocusWorker(windowId)
						RhizomeListeners(windowId)
						val settingsScale by uiScale.collectAsState()
						// Holds the scale the window was last sized for. It starts equal to
						// settingsScale, so the scale effect does not resize on first composition.
						var currentScale by remember { mutableStateOf(settingsScale) }
						composeSetup.WithCommonLocalsAndTheme(
							LocalNativeWindowHeaderBridge provides windowInfo.customTitleBar?.toHeaderBridge(),
							LocalKeyboardRuntime provides keyboardRuntime,
							LocalModalDialogManager provides modalDialogManager,
							LocalTextInputFocus provides textInputFocus,
							LocalWindowId provides windowId,
							*extraCompositionLocals.toTypedArray()
						) {
							val winHeaderManager = remember { WindowHeaderContentManager() }
							CompositionLocalProvider(LocalWindowHeaderContentManager provides winHeaderManager) {
								Column {
									WindowHeader(windowInfo.undecorated)
									Row {
										val growPolicy = windowInfo.growPolicy
										if (growPolicy != null) {
											val density = LocalDensity.current
											// Unbounded wrap-content lets the content measure
											// larger than the window in each growing axis. The
											// Box's measured coordinates are then passed to
											// resizeWindow together with the anchor and the
											// current scale on every global positioning.
											val modifier = when {
												growPolicy.growsVertical && growPolicy.growsHorizontal -> Modifier.wrapContentSize(unbounded = true)
												growPolicy.growsVertical -> Modifier.wrapContentHeight(unbounded = true)
												growPolicy.growsHorizontal -> Modifier.wrapContentWidth(unbounded = true)
												else -> Modifier
											}
											// The window follows the measured size of its content
											Box(modifier.onGloballyPositioned { coordinates ->
												resizeWindow(density, windowState, coordinates, windowInfo.anchor, currentScale)
											}) {
												with(windowEntity) { content(this@Container, this) }
											}
										} else {
											with(windowEntity) { content(this@Container, this) }
										}
									}
								}
							}

							// Each pending modal dialog becomes its own Popup window, keyed by the
							// dialog so its window state survives changes to the list. Closing it
							// removes it from the manager.
							modalDialogManager.dialogs.forEach { dialog ->
								key(dialog) {
									Popup(dialog) { modalDialogManager.closePopup(dialog) }
								}
							}

							// Publishes the AWT window so the close callback can hide it.
							LaunchedEffect(window) {
								awtWindow = window
							}

							val latestPosition by rememberUpdatedState(windowState.position)
							val latestSize by rememberUpdatedState(windowState.size)
							// When the scale changes from 1.0 to 1.25, ratio is 1.25 and an
							// 800×600 window becomes 1000×750. The last known position is then
							// assigned again. Windows with a grow policy are skipped because their
							// size follows their content. currentScale is updated first, so the
							// next change is measured from the new scale.
							LaunchedEffect(settingsScale) {
								val ratio = settingsScale / currentScale
								currentScale = settingsScale
								if (ratio != 1f && windowInfo.growPolicy == null) {
									windowState.size = latestSize * ratio
									windowState.position = latestPosition
								}
							}

							LaunchedEffect(windowInfo.minSize) {
								val minSize = windowInfo.minSize
								// The Dp values are passed to AWT as plain integers.
								window.minimumSize = Dimension(minSize.width.value.toInt(), minSize.height.value.toInt())
							}

							if (Os.isLinux()) {
								// On Linux the window is raised each time the entity becomes
								// visible.
								DatabaseEffect(windowEntity.isVisible) { visible ->
									if (visible) window.toFront()
								}
							}

							DatabaseEffect(windowEntity.isMinimized) { minimized ->
								composeWindowManager.onMinimizedChanged(windowInfo, minimized)
							}

							val showBackgroundEffects = LocalShowBackgroundEffects.current
							val bg by LocalBackground.current
							val descriptor = LocalWindowDescriptor.current
							// With background effects on, the colour comes from LocalBackground;
							// otherwise the island background is used. Each new colour is pushed
							// to the window descriptor together with the undecorated flag.
							val backgroundColor = if (showBackgroundEffects) {
								bg.windowBackground()
							} else {
								CrystalPalette.General.islandBackground.current
							}
							LaunchedEffect(backgroundColor) {
								descriptor.updateBackground(backgroundColor, windowInfo.undecorated)
							}

							val headerBridge = LocalNativeWindowHeaderBridge.current
							val isDarkTheme = !MaterialTheme.colors.isLight
							LaunchedEffect(isDarkTheme) {
								// headerBridge is null when the entity has no custom title bar,
								// and then nothing is updated.
								headerBridge?.setDarkTheme(isDarkTheme)
							}

							// For undecorated windows, revalidate and repaint run once, the first
							// time the window is not minimized. The flag resets only when the
							// undecorated setting changes.
							var decorationsApplied by remember(windowInfo.undecorated) { mutableStateOf(false) }
							DatabaseEffect(window, windowInfo.undecorated, windowEntity.isMinimized) { _, _, minimized ->
								if (windowInfo.undecorated && !minimized && !decorationsApplied) {
									window.revalidate()
									window.repaint()
									decorationsApplied = true
								}
							}

							if (windowInfo.closeOnFocusLost) {
								// The entity is deleted when focus is lost and no modal dialog is
								// open. The list is checked both as captured and live, so a popup
								// opened in the meantime keeps its owner alive even though the
								// popup takes the focus.
								DatabaseEffect(windowEntity.isFocused, modalDialogManager.dialogs.toList()) { focused, dialogs ->
									if (!focused && dialogs.isEmpty() && modalDialogManager.dialogs.isEmpty()) {
										Logger.debug("Window ${windowInfo.title} lost focus, closing")
										change { windowEntity.delete() }
									}
								}
							}

							LaunchedEffect(windowEntity) {
								Logger.debug("Window ${windowInfo.title} opened in ${System.currentTimeMillis() - startTime}")
							}
						}
					}
				}
			}
		}
		// Suspends until the exit trigger runs its before-exit callbacks.
		LaunchedEffect(Unit) {
			awaitAppExit()
		}
	}

	@Composable
	private fun Popup(info: ModalDialogInfo, closeCallback: () -> Unit) {
		val windowDescriptor = LocalWindowDescriptor.current
		// A NaN coordinate in the descriptor counts as 0. Example: window at (100, 50) and dialog
		// position (20, 30) give a popup at (120, 80); an unspecified position puts the popup at
		// the window's origin.
		val winOffset = DpOffset(windowDescriptor.position.x.takeIf { !it.value.isNaN() } ?: 0.dp,
			windowDescriptor.position.y.takeIf { !it.value.isNaN() } ?: 0.dp
		)
		val innerPosition = if (info.position != DpOffset.Unspecified) info.position else DpOffset.Zero
		// Popup position is relative to the owning window
		val position = DpOffset(innerPosition.x + winOffset.x, innerPosition.y + winOffset.y)
		// The position is used only when the dialog state is first remembered. Later moves of the
		// owner do not move the popup.
		val state = rememberDialogState(position = WindowPosition(position.x, position.y), size = info.size)
		DialogWindow(
			onCloseRequest = closeCallback,
			state = state,
			undecorated = true,
			resizable = false,
			alwaysOnTop = true
		) {
			// Dialog content closes itself through this scope, which runs the manager's close
			// callback.
			val scope = object : ModalDialogScope {
				override fun close() {
					closeCallback()
				}
			}
			info.content(scope)
			// Raises the popup once, on its first composition.
			LaunchedEffect(Unit) {
				window.toFront()
			}
			LaunchedEffect(state.position, state.size) {
				Logger.debug("Popup placed at ${state.position}, size ${state.size}")
			}
			if (info.closeOnClickOutside) {
				LaunchedEffect(Unit) {
					// Losing focus is treated as a click outside and closes the popup.
					window.addWindowFocusListener(object : WindowAdapter() {
						override fun windowLostFocus(e: WindowEvent?) {
							scope.close()
						}
					})
				}
			}
			// onOpened and onClosed bracket the popup's time in the composition, including removal
			// caused by the owner closing.
			DisposableEffect(Unit) {
				info.onOpened()
				onDispose {
					info.onClosed()
				}
			}
		}
	}

	/**
	 * Both branches wrap the entity's stored state in RhizomeWindowState and start a request
	 * worker for it. Visibility comes from the entity.
	 */
	@Composable
	private fun Container(
		windowEntity: WindowEntity,
		closeCallback: () -> Unit,
		keyEventHandler: KeyEventHandler,
		content: @Composable WindowScope.(windowEntity: WindowEntity, windowState: WindowState) -> Unit
	) {
		val windowInfo = windowEntity.info
		val windowId = windowEntity.id
		val transactor = LocalRhizomeContext.current.transactor
		when (windowInfo.type) {
			WindowType.WINDOW -> {
				val state = RhizomeWindowState(windowEntity.state)
				WindowStateRequestWorker(windowId, state)

				SwingWindow(closeCallback, state, windowEntity.isVisible, windowInfo.title, Resources.appLogo(), windowDecorationFromFlag(windowInfo.undecorated), false, windowInfo.resizable, true, true, windowInfo.alwaysOnTop,
					keyEventHandler::onPreviewKeyEvent,
					keyEventHandler::onKeyEvent,
					{}
				) {
					if (Os.isMac()) {
						nativeMenuBar?.invoke(this)
					}
					// The entity can be deleted while its window is still composed. The window is
					// then hidden and the content skipped, so nothing reads the deleted entity.
					if (!windowEntity.exists()) {
						window.isVisible = false
						return@SwingWindow
					}
					// Created once per window composition and provided to content and popups
					// through LocalWindowDescriptor.
					val descriptor = remember { createWindowDescriptor(windowEntity, state, this, transactor, closeCallback) }
					CompositionLocalProvider(LocalWindowDescriptor provides descriptor) {
						// Actions run from this content see the window id under
						// UIDataKeys.windowId.
						WithActionContext({ this.with(UIDataKeys.windowId, windowId) }) {
							content(windowEntity, state)
						}
					}
				}
			}
			WindowType.DIALOG -> {
				val state = RhizomeWindowState(windowEntity.state)
				WindowStateRequestWorker(windowId, state)
				val focusable = true
				// The init block sets the AWT window type to POPUP and sets root pane client
				// properties on the dialog.
				SwingDialog(closeCallback, state.asDialogState(), windowEntity.isVisible, windowInfo.title, Resources.appLogo(), windowDecorationFromFlag(windowInfo.undecorated), false, windowInfo.resizable, true, true, windowInfo.alwaysOnTop,
					keyEventHandler::onPreviewKeyEvent,
					keyEventHandler::onKeyEvent,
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
					if (Os.isMac() && windowInfo.closeOnFocusLost && !focusable) {
						DisposableEffect(window) {
							val monitor = WindowEventsMonitor.install(window) { closeCallback() }
							onDispose {
								monitor.uninstall()
							}
						}
					}
					// The same RhizomeWindowState is converted to dialog state both for
					// SwingDialog and for the descriptor.
					val descriptor = remember {
						createDialogDescriptor(windowEntity, state.asDialogState(), this, transactor, closeCallback)
					}
					CompositionLocalProvider(LocalWindowDescriptor provides descriptor) {
						WithActionContext({ this.with(UIDataKeys.windowId, windowId) }) {
							content(windowEntity, state)
						}
					}
				}
			}
		}
	}

	/**
	 * Resumes when the exit trigger runs its before-exit callbacks. On cancellation the callback
	 * is unregistered, so it does not resume a dead continuation.
	 */
	private suspend fun awaitAppExit() {
		suspendCancellableCoroutine { cont ->
			val callback = { cont.resume(Unit) }
			exitTrigger.beforeExit(callback)
			cont.invokeOnCancellation {
				exitTrigger.unregisterBeforeExitCallback(callback)
			}
		}
	}

	private fun createExceptionHandlerFactory(
		title: String,
		customHandler: WindowExceptionHandler?,
		closeCallback: () -> Unit
	): WindowExceptionHandlerFactory {
		// The window argument is ignored. With no custom handler the error is rethrown into the
		// surrounding try. Either way, an error that is not handled, including one thrown by the
		// custom handler, is logged with the window title and the window is closed.
		return WindowExceptionHandlerFactory { _ ->
			WindowExceptionHandler { error ->
				try {
					if (customHandler == null) {
						throw error
					}
					customHandler.onException(error)
				} catch (e: Throwable) {
					Logger.error(e, "Unhandled exception in a window '$title'")
					closeCallback.invoke()
				}
			}
		}
	}
}
