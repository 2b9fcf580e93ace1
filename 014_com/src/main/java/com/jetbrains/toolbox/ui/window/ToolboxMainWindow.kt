/*
 * Creates, places, shows, hides and disposes the one Toolbox window, which hosts Compose content
 * inside a Swing frame or dialog. toggleWindowVisibility is the main entry: it drops rapid repeats
 * on Windows, records where to place the window, then on the Swing thread either shows or hides
 * the existing window or calls create to build a new one. fitWindowIntoScreen and getDisplaySize
 * pick the display under a point and clamp size and location into its usable area. The private
 * hideWindow hides at once and schedules a job that, after an optional reuse delay, disposes the
 * window and clears composeWindow, composeApplicationWindow and focusListener, so the next show
 * builds a fresh window. A show that arrives before that job runs cancels it and reuses the hidden
 * window.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.material.SwipeableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.ea.ExceptionCollector
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.setupWindowPlatformSpecific
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.ui.CommonComposeSetup
import com.jetbrains.toolbox.ui.ComposeBaseWindow
import com.jetbrains.toolbox.ui.SkiaLayerAnalyticsImpl
import com.jetbrains.toolbox.ui.ToolboxUi
import com.jetbrains.toolbox.ui.UrlHandler
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import java.awt.Color
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.MouseInfo
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.CancellationException
import javax.swing.JFrame
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import org.jetbrains.crystal.theme.darkTheme as crystalDarkTheme
import org.jetbrains.crystal.theme.lightTheme as crystalLightTheme
import org.tinylog.kotlin.Logger

/**
 * Manages the single Toolbox main window
 */
class ToolboxMainWindow(
    private val onWindowShown: (Navigator) -> Unit,
    private val onWindowHidden: () -> Unit,
    internal val ui: ToolboxUi,
    private val themeManager: ThemeManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val settingsManager: SettingsManager,
    private val storageManager: StorageManager,
    private val endUserAgreementManager: EndUserAgreementManager,
    internal val statisticsManager: StatisticsManager,
    private val uiGlobalStateManager: UIGlobalState,
    private val exceptionCollector: ExceptionCollector,
    private val commonComposeSetup: CommonComposeSetup,
    private val coroutineScope: CoroutineScope
) {
    /**
     * Time of the last window show/hide state change. Used to ignore repeated window requests
     */
    private var lastShowStateChange = 0L

    /**
     * Last known location for placing the window
     */
    internal var lastKnownLocation = Point.zero

    /**
     * The setter copies every assignment into ui.focusListener, so setting null during disposal
     * clears both references together.
     */
    private var focusListener: ToolboxWindowFocusListener? = null
        set(value) {
            field = value
            ui.focusListener = value
        }

    /**
     * Pending disposal started by the private hideWindow; toggleWindowVisibility cancels it so a
     * window hidden moments ago is shown again instead of rebuilt.
     */
    private var closeWindowJob: Job? = null

    /**
     * Together with composeWindow, set near the end of create and cleared by the disposal job.
     */
    private var composeApplicationWindow: ComposeApplicationWindow? = null

    /**
     * Assigned only as the last step of create; toggleWindowVisibility reuses the window while
     * this is non-null and calls create when it is null.
     */
    private var composeWindow: ComposeBaseWindow? = null

    /**
     * Created on the first create call only and kept across later window rebuilds; it is never
     * made visible.
     */
    private var dummyComponent: JFrame? = null

    /**
     * Called only from the invokeLater block in toggleWindowVisibility, so all Swing setup here
     * runs on the Swing thread.
     */
    private fun create(initialScreen: Screen) {
        if (dummyComponent == null) {
            dummyComponent = JFrame().apply {
                defaultCloseOperation = WindowConstants.HIDE_ON_CLOSE
                size = Dimension(0, 0)

                // Keep the invisible dummy window far off-screen
                location = java.awt.Point(-1_000_000, -1_000_000)
                isVisible = false
            }
        }

        Logger.info("Created window with initial screen ${initialScreen.id}")
        val skiaLayerAnalytics = SkiaLayerAnalyticsImpl(statisticsManager)

        // Computed once and applied twice: before packing and again after the window becomes
        // visible.
        val (size, fittedLocation) = fitWindowIntoScreen(lastKnownLocation)
        val windowMode = settingsManager.settings.value.ui.windowMode
        // Window mode uses a decorated Frame; otherwise a Dialog is used, which is undecorated
        // everywhere except macOS.
        val composeWindow: ComposeBaseWindow =
            if (windowMode) ComposeBaseWindow.Frame(skiaLayerAnalytics)
            else ComposeBaseWindow.Dialog(skiaLayerAnalytics)
        composeWindow.run {
            title = "JetBrains Toolbox"
            iconImage = commonComposeSetup.icon
            isResizable = false // no resizing
            isUndecorated = !OS.isMac() && !windowMode
            setSize(size.width, size.height)
            setLocation(fittedLocation.x, fittedLocation.y)
            defaultCloseOperation = WindowConstants.HIDE_ON_CLOSE
            // Errors thrown by the Compose content go to handleUncaughtException, which disposes
            // the window without the reuse delay.
            setExceptionHandler { handleUncaughtException(window, it) }
        }

        composeWindow.window.apply {
            val background =
                if (themeManager.isDarkTheme.value) crystalDarkTheme.background else crystalLightTheme.background
            // Copies the theme background into the AWT window so any area not yet drawn by Compose
            // matches the current theme.
            this.background = Color(background.red, background.green, background.blue, background.alpha)
        }

        // save the state
        val saveableStateRegistry =
            SaveableStateRegistry(ui.savedState) { it !is SwipeableState<*> }

        // The registry restores from ui.savedState and rejects SwipeableState values, so those are
        // never written back by performSave.
        val callFocusStateChanged: (Boolean) -> Unit = {
            uiGlobalStateManager.updateWindowFocusedStatus(it)
        }
        val callOnWindowShow: (Window) -> Unit = {
            onWindowShown(ui.navigator)
        }
        // Besides hiding, this stamps lastShowStateChange, so on Windows a toggle request arriving
        // within 250 ms of a focus-driven hide is dropped instead of reopening the window. It then
        // stores the Compose state so a rebuilt window restores it.
        val callOnWindowHide: (Window) -> Unit = {
            hideWindow(it)

            lastShowStateChange = System.currentTimeMillis()

            ui.savedState.putAll(saveableStateRegistry.performSave())
        }

        // The setter also hands this listener to ui; the same instance is removed from the window
        // during disposal.
        focusListener = ToolboxWindowFocusListener(
            windowMode,
            callFocusStateChanged,
            callOnWindowShow,
            callOnWindowHide
        )

        composeWindow.window.apply {
            addWindowFocusListener(focusListener)

            // Hide the window instead of closing it, e.g., when a user closes the window by hotkeys or menu
            addWindowListener(object : WindowAdapter() {
                // Close requests from hotkeys or menus take the same hide path, including the
                // delayed disposal.
                override fun windowClosing(e: WindowEvent) {
                    hideWindow(this@apply)
                }
            })

            isAutoRequestFocus = true
            preferredSize = Dimension(size.width, size.height)
            // preferredSize plus pack fixes the frame size before content is attached.
            pack()
        }

        if (OS.isMac()) {
            composeWindow.setupWindowPlatformSpecific()
        }

        // Shares the coroutine scope and focus listener with this class; disposed by the disposal
        // job.
        val aWindow = ComposeApplicationWindow(composeWindow, focusListener, coroutineScope)

        composeWindow.setContent(aWindow::onPreviewKeyEvent, aWindow::onKeyEvent) {
            val storage = storageManager.storage.value
            // Unfinished onboarding takes priority, then an unaccepted agreement; only otherwise
            // is the requested screen shown.
            val initialScreenForAuth = when {
                !storage.onboarding.isTechnicalOnboardingFinished -> Screen.Onboarding
                !endUserAgreementManager.accepted -> Screen.EndUserAgreement
                else -> initialScreen
            }

            val settings = settingsManager.settings
            // remember keeps one mapping lambda across recompositions, so mapState receives the
            // same function each time.
            val toPartialInternalSettings = remember {
                { it: SelfSettings ->
                    PartialInternalSettings(it.internal.wideMode, it.internal.frameFreezeDetectEnabled)
                }
            }
            val internalSettings by settings.mapState(toPartialInternalSettings).collectAsState()

            ui.ToolboxWindowContent(
                saveableStateRegistry,
                initialScreenForAuth,
                osIntegrationManager.run { UrlHandler(this) },
                aWindow
            )

            // Keyed on wideMode, so it runs on first composition and each time the value changes.
            // For example, switching to wide mode widens the window from 440 to 660 px and clamps
            // x again so the wider window stays on screen.
            LaunchedEffect(internalSettings.wideMode) {
                // Refit the window to the width of the current mode
                val (newSize, newLocation) = fitWindowIntoScreen(lastKnownLocation)
                composeWindow.window.setSize(newSize.width, newSize.height)
                composeWindow.window.setLocation(newLocation.x, newLocation.y)
            }

            // The freeze detector runs only while the flag is set; when it turns off, the branch
            // leaves composition and the effect is cancelled.
            if (internalSettings.frameFreezeDetectEnabled) {
                LaunchedEffect(Unit) {
                    frameFreezeDetectEffect()
                }
            }
        }

        composeApplicationWindow = aWindow

        // Show window
        composeWindow.window.apply {
            isVisible = true
            // Location and size are applied again after the window becomes visible.
            setLocation(java.awt.Point(fittedLocation.x, fittedLocation.y))

            // Apply the size again after the window became visible
            setSize(Dimension(size.width, size.height))

            toFront()

            // On Windows a non-window-mode dialog stays always on top, and platform setup is
            // deferred to a later Swing event.
            if (OS.isWindows()) {
                isAlwaysOnTop = !windowMode

                SwingUtilities.invokeLater {
                    composeWindow.setupWindowPlatformSpecific()
                }
            } else {
                composeWindow.setupWindowPlatformSpecific()
            }
        }

        Logger.info("Using Compose Graphics API ${composeWindow.renderApi}")

        // Stored last, so a failure earlier in create leaves the field null and the next toggle
        // tries to create again.
        this.composeWindow = composeWindow
    }

    /**
     * Logs an uncaught UI exception, hides the window and switches to the error state
     */
    private fun handleUncaughtException(window: Window, throwable: Throwable) {
        Logger.error(throwable)
        ui.unhandledExceptionTrace = throwable.stackTraceToString()

        // reuseWindow = false skips the reuse delay, so the failed window is disposed immediately.
        hideWindow(window, reuseWindow = false)
        uiGlobalStateManager.updateState { UIModalState.UnhandledError }
        exceptionCollector.log(throwable)
    }

    /**
     * Returns null when pointer info is unavailable or throws, for example in a headless
     * environment.
     */
    private fun getMouseLocation() =
        runCatching { MouseInfo.getPointerInfo()?.location?.let { Point(it.x, it.y) } }.getOrNull()

    /**
     * Calculates size and position for the main window to be fully visible
     */
    internal fun fitWindowIntoScreen(location: Point): Pair<IntSize, IntOffset> {
        // With no known location, the display under the mouse pointer is used. If that is also
        // unknown, Point.zero selects the display at the origin or the first one.
        val (screen, insets) = getDisplaySize(
            if (location == Point.zero) getMouseLocation() ?: Point.zero else location
        )

        // Height is the smallest of 80% of the screen, 700, and the usable height. A 1080 px
        // screen with a 40 px taskbar gives min(864, 700, 1040) = 700; a 768 px screen gives
        // min(614, 700, 728) = 614; no display gives 700.
        val containerSize = IntSize(
            width = if (isWideMode()) 660 else 440,
            height = screen?.let {
                minOf(
                    (it.height * 0.8).toInt(), // 80% of the screen height maximum
                    minOf(700, it.height - (insets.bottom + insets.top)) // 700 or the usable screen height
                )
            } ?: 700
        )

        // If location is Point.zero, we need to calculate the new location
        val newLocation = if (location == Point.zero && screen != null) {
            // The raw corner lies past the screen edge and is pulled inward by the clamping below.
            // For example, on a 1920 px wide screen with no right inset, a 440 px window gets x =
            // 1480.
            if (OS.isWindows()) {
                // bottom-right corner
                Point(screen.x + screen.width, screen.y + screen.height)
            } else {
                // top-right corner
                Point(screen.x + screen.width, screen.y)
            }
        } else {
            location
        }

        // Both coordinates are kept inside the screen minus its insets and the window size.
        // Without display information, the original location is used unclamped.
        val fittedLocation = screen?.run {
            IntOffset(
                newLocation.x.coerceIn(
                    minimumValue = screen.x + insets.left,
                    maximumValue = screen.x + screen.width - insets.right - containerSize.width
                ),
                newLocation.y.coerceIn(
                    minimumValue = screen.y + insets.top,
                    maximumValue = screen.y + screen.height - insets.bottom - containerSize.height
                )
            )
        } ?: IntOffset(location.x, location.y)

        Logger.info("Window $containerSize at $location -> $fittedLocation")
        return containerSize to fittedLocation
    }

    fun showWindow(location: Point) {
        // forceShow bypasses the Windows repeat check and prevents toggling an already visible
        // window off.
        toggleWindowVisibility(location, forceShow = true)
    }

    fun hideWindow() {
        // Only makes the window invisible on the Swing thread; it does not itself schedule the
        // delayed disposal.
        if (composeWindow != null) {
            SwingUtilities.invokeLater { composeWindow?.window?.isVisible = false }
        }
    }

    fun hideAndDispose() {
        if (composeWindow != null) {
            // Disposes on the Swing thread immediately, without the reuse delay.
            SwingUtilities.invokeLater {
                composeWindow?.window?.isVisible = false
                composeWindow?.window?.dispose()
            }
        }
    }

    fun toggleWindowVisibility(
        location: Point = Point.zero,
        initialScreen: Screen? = null,
        forceShow: Boolean = false
    ) {
        val now = System.currentTimeMillis()
        val diff = now - lastShowStateChange
        // Example: a hide at t=1000 and a toggle at t=1200 give diff 200, so the request is
        // ignored on Windows unless it is forced.
        if (OS.isWindows() && diff < 250L && !forceShow) {
            Logger.info("Repeated window show request in ${diff}ms")
            return
        }

        lastShowStateChange = now

        // A non-zero location always replaces the remembered one. On macOS, 220 is half the 440 px
        // narrow width, so a narrow window is centred under the pointer, 5 px below it.
        if (location != Point.zero) {
            // Remember location for creating or repositioning the window
            lastKnownLocation = location
        } else if (OS.isMac()) {
            // Place the window relative to the mouse pointer
            getMouseLocation()?.run { lastKnownLocation = Point(x - 220, y + 5) }
        }

        // All window state reads and changes happen on the Swing thread.
        SwingUtilities.invokeLater {
            val currentWindow = composeWindow

            if (currentWindow != null) {
                val window = currentWindow.window

                // handle existing window
                Logger.debug("Showing existing window")
                // Cancelling the pending disposal keeps this hidden window alive for reuse.
                closeWindowJob?.cancel()
                closeWindowJob = null

                // A hidden window is shown, a visible one is shown again only when forced, and
                // otherwise it is hidden, which gives the toggle.
                if (forceShow || !window.isVisible) {
                    // Always update location before showing the window
                    if (lastKnownLocation != Point.zero) {
                        // The window is repositioned only when a point is known; otherwise it
                        // keeps its previous place.
                        fitWindowIntoScreen(lastKnownLocation).let { (size, location) ->
                            window.setLocation(
                                location.x,
                                location.y
                            )
                            window.setSize(size.width, size.height)
                        }
                    }

                    window.isVisible = true
                    window.toFront()

                    if (!OS.isMac()) {
                        currentWindow.setupWindowPlatformSpecific()
                    }

                    if (OS.isMac()) {
                        NativeInteropMacOs.allowActivation()
                    }

                    onWindowShown(ui.navigator)
                    if (initialScreen != null) {
                        // Navigation happens after onWindowShown, so the requested screen replaces
                        // whatever the window was showing.
                        ui.navigator.navigate(initialScreen)
                    }
                } else {
                    // The window is already visible and showing is not forced: toggle it off
                    hideWindow(window)
                }
            } else {
                if (OS.isMac()) {
                    NativeInteropMacOs.allowActivation()
                }

                // create a new window
                create(
                    initialScreen
                        ?: ui.toScreen(uiGlobalStateManager.state.value)
                )

                // In window mode this call is skipped here; the focus listener built in create was
                // given a show callback that calls onWindowShown.
                if (!settingsManager.settings.value.ui.windowMode) onWindowShown(ui.navigator)
            }
        }
    }

    /**
     * Hides the window and disposes it afterwards. When not in window mode and [reuseWindow] is set,
     * disposing is delayed by the reuse timeout so the window can be shown again meanwhile.
     */
    private fun hideWindow(window: Window, reuseWindow: Boolean = true) {
        // Hides at once and disposes later; the delay applies only outside window mode and when
        // reuse is allowed.
        Logger.info("Hiding window")

        // Abort if window is already hidden
        if (!window.isVisible) return

        closeWindowJob?.cancel()
        closeWindowJob = coroutineScope.launch(Dispatchers.Swing) {
            if (!settingsManager.settings.value.ui.windowMode && reuseWindow) {
                // A negative reuse timeout is clamped to zero.
                delay(settingsManager.settings.value.internal.reuseWindowTimeout.coerceAtLeast(Duration.ZERO))
            }

            Logger.debug("Closing hidden window")

            // A failure here is logged, and the rest of the cleanup still runs.
            runCatching {
                window.isVisible = false
                window.dispose()
            }.onFailure {
                Logger.error(it, "Failed to close hidden window")
            }
            if (focusListener != null) {
                // Failures are ignored, cancellation is propagated
                try {
                    window.removeWindowFocusListener(focusListener)
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                }
                focusListener = null
            }

            composeApplicationWindow?.dispose()

            // Clearing these makes the next toggleWindowVisibility call create instead of reusing
            // the window.
            composeApplicationWindow = null
            composeWindow = null
            closeWindowJob = null

            launch(Dispatchers.IO) {
                releaseHiddenWindow()
            }
        }

        // Runs immediately, before the delayed job: the window disappears and onWindowHidden fires
        // at once, while disposal waits.
        window.isVisible = false
        onWindowHidden()
        coroutineScope.launch(Dispatchers.IO) { hideWindowFinished() }
    }

    /**
     * Get size of display on which user clicks
     */
    private fun getDisplaySize(location: Point): Pair<Rectangle?, Insets> {
        // Picks the display whose bounds contain the point, otherwise the first one. With no
        // screen devices, first() throws and the catch returns null bounds with zero insets.
        return try {
            val displays =
                GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { it.defaultConfiguration }
            Logger.info("Available screens ${displays.joinToString { it.bounds.toString() }}")
            val display =
                displays.find { it.bounds.contains(location.x, location.y) } ?: displays.first()
            val bounds = display?.bounds
            val insets =
                display?.let { Toolkit.getDefaultToolkit().getScreenInsets(it) } ?: Insets(0, 0, 0, 0)

            Logger.info("Display size $bounds with insets $insets for $location")
            bounds to insets
        } catch (t: Throwable) {
            Logger.warn(t, "Cannot get display size")
            null to Insets(0, 0, 0, 0)
        }
    }

    /**
     * Wide mode needs both the internal settings switch and wideMode to be on.
     */
    private fun isWideMode() =
        settingsManager.settings.value.internal.run { enabled && wideMode }
}
