/*
 * Manages a single reusable desktop tool window that pops up near a screen corner or a given point
 * and hides instead of closing. `show` either creates the window through `create` or toggles the
 * existing one found in `AppManager`. Hiding makes the window invisible at once and schedules the
 * real close after a settings-driven delay. A `show` that runs during that delay cancels the close
 * and reuses the window. Composable state survives a recreate because `onHide` saves the
 * `SaveableStateRegistry` into `savedState`, and the next `create` restores from it.
 * `fitWindowIntoScreen` and `getDisplaySize` pick the display and clamp the window inside its
 * insets.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.desktop.AppFrame
import androidx.compose.desktop.AppManager
import androidx.compose.desktop.AppWindow
import androidx.compose.runtime.CompositionLocalProvider as Providers
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ExternalResourceLoader
import com.jetbrains.toolbox.feedjet.FeedjetManager
import com.jetbrains.toolbox.JBPrivacyPolicy
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ThemeManager
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import org.jetbrains.crystal.EventGenerator
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.manager.ProjectsManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.platform.setupWindowPlatformSpecific

import org.jetbrains.crystal.ApplicationWindow
import org.jetbrains.crystal.Shortcut
import com.jetbrains.toolbox.ui.SnackbarManagerImpl
import compose.jewel.Cursor
import org.jetbrains.crystal.input.Hotkey
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.CheckForUpdates as checkForUpdates
import com.jetbrains.toolbox.ui.navigation.NavigateBack as navigateBack
import com.jetbrains.toolbox.ui.navigation.NavigateToSettings as navigateToSettings
import com.jetbrains.toolbox.ui.navigation.QuitApp as quitApp

import java.awt.Color
import java.awt.Dimension
import java.awt.Frame
import java.awt.GraphicsConfiguration
import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.MouseInfo
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.atomic.AtomicInteger

import javax.imageio.ImageIO
import javax.swing.SwingUtilities

import org.jetbrains.crystal.theme.darkTheme
import org.jetbrains.crystal.theme.lightTheme

import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

import com.jetbrains.toolbox.ui.navigation.Screen

import org.tinylog.kotlin.Logger

/**
 * Only `onWindowShown` and `onWindowHidden` are reported outward; the managers are held for
 * building the window, shortcuts and settings lookups.
 */
class ToolboxWindow(
    private val onWindowShown: () -> Unit,
    private val onWindowHidden: () -> Unit,
    private val themeManager: ThemeManager,
    private val applicationManager: ApplicationManager,
    private val projectsManager: ProjectsManager,
    private val accountManager: AccountManager,
    private val updateManager: UpdateManager,
    private val diskUsage: ApplicationDiskUsage,
    private val osIntegrationManager: OSIntegrationManager,
    private val snackbarManager: SnackbarManagerImpl,
    private val settingsManager: SettingsManager,
    private val storageManager: StorageManager,
    private val feedjetManager: FeedjetManager,
    private val jbPrivacyPolicy: JBPrivacyPolicy,
    private val resourceLoader: ExternalResourceLoader,
    private val statisticsManager: StatisticsManager
) : CoroutineScope {

    /**
     * Each access builds a fresh `Job`, so coroutines launched here share no parent job and
     * default to the IO dispatcher; `hideWindow` overrides the dispatcher with Swing.
     */
    override val coroutineContext: CoroutineContext
        get() {
            return Job() + Dispatchers.IO
        }

    /**
     * Holds composable state between window instances; `onHide` merges into it and every `create`
     * passes it as the restored values.
     */
    private val savedState = mutableMapOf<String, List<Any?>>()

    init {
        // no-op when the last window is gone
        AppManager.setEvents(onWindowsEmpty = { })
    }

    /**
     * `Point.zero` means no known location, which makes `fitWindowIntoScreen` fall back to the
     * mouse position; `show` only overwrites it with a non-zero point.
     */
    private var lastKnownLocation = Point.zero
    /**
     * Time in epoch milliseconds of the last show, or of a hide through `onHide`; `show` uses it
     * to drop rapid repeats on Windows.
     */
    private var lastShowStateChange = 0L

    /**
     * Replaced by each `create` and cleared after the delayed close in `hideWindow`, so it refers
     * to the current window's listener or is null.
     */
    private var focusListener: ToolboxWindowFocusListener? = null

    fun create(initialScreen: Screen = Screen.Main): AppWindow {
        // Uses the last point given to `show`, or the mouse position when that is zero, to size
        // the window and clamp its position.
        val (size, offset) = fitWindowIntoScreen(this.lastKnownLocation)

        val ui = settingsManager.settings.ui
        val window: AppWindow = AppWindow(
            title = STRINGS[32],
            size = size,
            location = offset,
            centered = false,
            icon = try {
                // Toolbox icon
                ImageIO.read(Thread.currentThread().contextClassLoader.getResourceAsStream(STRINGS[37]))
            } catch (t: Throwable) {
                Logger.error(t)
                null
            },
            undecorated = !OS.isMac() && !ui.windowMode,
            resizable = false
        )

        // window background matching the current theme
        val backgroundColor = when {
            themeManager.isDarkTheme() -> darkTheme.background
            else -> lightTheme.background
        }
        window.window.background = Color(
            backgroundColor.red,
            backgroundColor.green,
            backgroundColor.blue,
            backgroundColor.alpha
        )

        // `canBeSaved` accepts every value, so anything composables register is kept in
        // `savedState` when the window hides through focus loss.
        val savableStateRegistry = SaveableStateRegistry(
            restoredValues = savedState,
            canBeSaved = { true }
        )

        // Only the focus listener path calls this, so state is saved when focus is lost; a close
        // button click goes straight to `hideWindow` without saving.
        fun onHide() {
            hideWindow(window)
            lastShowStateChange = System.currentTimeMillis()
            savedState.putAll(savableStateRegistry.performSave())
        }

        // In window mode the listener gets the `ui.windowMode` flag; its `onWindowHidden` routes
        // through `onHide` so timing and state saving happen together.
        focusListener = ToolboxWindowFocusListener(
            isWindowMode = ui.windowMode,
            onWindowShown = onWindowShown,
            onWindowHidden = { onHide() }
        )
        window.window.addWindowFocusListener(focusListener)
        // A close request only hides the window; the real close happens later in `hideWindow`'s
        // delayed job.
        window.window.addWindowListener(
            object : WindowAdapter() {
                override fun windowClosing(windowEvent: WindowEvent?) {
                    hideWindow(window)
                }
            }
        )

        window.window.isAutoRequestFocus = true
        window.window.pack()

        if (OS.isMac()) {
            window.setupWindowPlatformSpecific(ui.windowMode)
        }

        // Wraps the frame so Compose content can register shortcuts, change the cursor and suspend
        // the focus-loss hide through `focusListener`.
        val appWindow = ComposeApplicationWindow(window, focusListener)
        window.show(
            content = {
                Providers(
                    LocalSaveableStateRegistry provides savableStateRegistry
                ) {
                    ToolboxRoot(
                        initialScreen = initialScreen,
                        window = appWindow
                    )
                }
            }
        )

        // Contextual window position
        window.window.location = java.awt.Point(offset.x, offset.y)
        // Location and size are applied again after `show`, overriding any placement made while
        // showing.
        window.window.size = Dimension(size.width, size.height)

        window.window.toFront()

        // Runs for every OS here, and a second time on macOS, after the earlier pre-show call.
        window.setupWindowPlatformSpecific(ui.windowMode)

        Logger.info("${STRINGS[29]}${window.window.renderApi}")

        return window
    }

    /**
     * Adapts an `AppWindow` to `ApplicationWindow`, routing key events to a list of registered
     * shortcuts and tracking which caller last set the cursor.
     */
    class ComposeApplicationWindow(
        val appWindow: AppWindow,
        private val focusListener: ToolboxWindowFocusListener?
    ) : ApplicationWindow {

        /**
         * Token of the caller whose cursor is active; 0 means none, which is the value
         * `revertCursor` resets it to.
         */
        private val cursorChangeToken = AtomicInteger()
        private val shortcuts: MutableList<Shortcut> = mutableListOf()
        /**
         * Called for key-down events that no non-preview shortcut claims; when null such events
         * report not handled.
         */
        override var defaultKeyDownAction: ((KeyEvent) -> Boolean)? = null

        override val window: Frame
            get() = appWindow.window

        override val handle
            get() = appWindow.window.windowHandle

        init {
            // Preview shortcuts fire before focused content sees the key, and the rest fire after
            // content leaves it unhandled.
            appWindow.keyboard.onPreviewKeyEvent = { event -> handlePreviewKeyEvent(event) }
            appWindow.keyboard.onKeyEvent = { event -> handleKeyEvent(event) }
        }

        /**
         * Handles key-down only, so a shortcut fires once per press and not again on release.
         */
        private fun handlePreviewKeyEvent(event: KeyEvent): Boolean {
            if (event.type != KeyEventType.KeyDown) {
                return false
            }
            // Only the first matching shortcut is considered, and the earliest added wins. If that
            // match is a non-preview shortcut, this returns false even when a later preview
            // shortcut also matches.
            val shortcut = shortcuts.firstOrNull { it.hotkey.matches(event) }
            return if (shortcut != null && shortcut.isOnPreviewEvent) {
                shortcut.action()
                true
            } else {
                false
            }
        }

        private fun handleKeyEvent(event: KeyEvent): Boolean {
            if (event.type != KeyEventType.KeyDown) {
                return false
            }
            val shortcut = shortcuts.firstOrNull { it.hotkey.matches(event) }
            return if (shortcut != null && !shortcut.isOnPreviewEvent) {
                shortcut.action()
                true
            } else {
                // Reached when nothing matches or the first match is a preview shortcut already
                // handled in the preview pass.
                defaultKeyDownAction?.invoke(event) ?: false
            }
        }

        /**
         * The last caller's token wins. For example, `setCursor(hand, 1)` then `setCursor(text,
         * 2)` leaves token 2 active.
         */
        override fun setCursor(cursor: Cursor, token: Int) {
            val c = java.awt.Cursor.getPredefinedCursor(cursor.type)
            if (window.cursor != c) {
                window.cursor = c
            }
            cursorChangeToken.set(token)
        }

        /**
         * Resets only if `token` is still the active one. Following the example above,
         * `revertCursor(1)` does nothing and `revertCursor(2)` restores the default cursor and
         * stores 0.
         */
        override fun revertCursor(token: Int) {
            if (cursorChangeToken.compareAndSet(token, 0)) {
                window.cursor = java.awt.Cursor.getDefaultCursor()
            }
        }

        /**
         * With no focus listener the action simply runs; otherwise focus changes during the action
         * cannot trigger the hide.
         */
        override fun preventWindowFocusLoss(action: () -> Unit) {
            focusListener?.let {
                // remove the listener to prevent the window from hiding
                window.removeWindowFocusListener(it)
                action()
                if (OS.isWindows()) {
                    // On Windows the listener returns 200 ms later on the Swing thread, so focus
                    // events arriving just after the action do not hide the window.
                    GlobalScope.launch(Dispatchers.Swing) {
                        delay(200)
                        // restore the previously removed listener after a short delay
                        window.addWindowFocusListener(it)
                    }
                } else {
                    window.addWindowFocusListener(it)
                }
            } ?: action()
        }

        /**
         * Duplicates are allowed and kept in insertion order; the returned `Shortcut` is the
         * handle `removeShortcut` needs.
         */
        override fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean, action: () -> Unit): Shortcut {
            return Shortcut(hotkey, onPreviewEvent, action).also {
                shortcuts += it
            }
        }

        override fun removeShortcut(shortcut: Shortcut) {
            shortcuts -= shortcut
        }
    }

    /**
     * Yields null when the pointer position is unavailable or querying it throws, and the caller
     * then falls back to `Point.zero`.
     */
    private fun getMouseLocation(): Point? = try {
        MouseInfo.getPointerInfo()?.location?.let { Point(it.x, it.y) }
    } catch (ignore: Throwable) {
        null
    }

    /**
     * Width is always 440; height is 700 capped at 80% of the display height. Example: display
     * 1920x1080 at (0,0), bottom inset 40, zero location on Windows gives requested point
     * (1920,1080), height min(864,700)=700, and x clamped to 1920-440=1480, y to 1080-40-700=340.
     */
    private fun fitWindowIntoScreen(location: Point): Pair<IntSize, IntOffset> {
        val (display, insets) = this.getDisplaySize(
            if (location == Point.zero) getMouseLocation() ?: Point.zero else location
        )

        // With no display found, the full default height is used.
        val maxHeight = display?.let {
            min((it.height.toDouble() * 0.8).toInt(), defaultWindowSize.height)
        } ?: defaultWindowSize.height

        val size = IntSize(defaultWindowSize.width, maxHeight)

        // when the location is not specified, anchor the window to a corner of the resolved display
        val requestedLocation = if (location == Point.zero && display != null) {
            // The requested point is the display's outer corner, and clamping below pulls the
            // window back inside, so it ends up flush with that corner minus insets.
            if (OS.isWindows()) {
                // On Windows, anchor to the lower right corner
                Point(display.x + display.width, display.y + display.height)
            } else {
                Point(display.x + display.width, display.y + 0)
            }
        } else location

        // keep the window inside the display, excluding the screen insets
        val fixed = if (display != null) {
            // Clamping keeps the window's whole rectangle, not just its origin, inside the display
            // area minus insets.
            IntOffset(
                x = requestedLocation.x.coerceIn(
                    minimumValue = display.x + insets.left,
                    maximumValue = display.x + display.width - insets.right - size.width
                ),
                y = requestedLocation.y.coerceIn(
                    minimumValue = display.y + insets.top,
                    maximumValue = display.y + display.height - insets.bottom - size.height
                )
            )
        } else {
            // Without display bounds there is nothing to clamp against, so the location is used as
            // given.
            IntOffset(location.x, location.y)
        }

        Logger.info("${STRINGS[24]}${size}${STRINGS[31]}${location}${STRINGS[6]}${fixed}")
        return size to fixed
    }

    /**
     * Forces the window visible at the automatic position, bypassing both the Windows debounce and
     * the toggle-to-hide.
     */
    fun show(screen: Screen = Screen.Main) {
        show(Point.zero, screen, true)
    }

    /**
     * Acts as a toggle: a visible window is hidden unless `force` is set. All window work is
     * posted to the Swing event thread.
     */
    fun show(location: Point = Point.zero, initialScreen: Screen = Screen.Main, force: Boolean = false) {
        val now = System.currentTimeMillis()

        val delta = now - lastShowStateChange
        // Example: `onHide` at t=1000 and an unforced `show` at t=1200 give delta 200, so the call
        // is logged and ignored on Windows.
        if (OS.isWindows() && delta < 250 && !force) {
            Logger.info("${STRINGS[13]}$delta${STRINGS[19]}")
            return
        }
        lastShowStateChange = now

        if (location != Point.zero) {
            lastKnownLocation = location
        }

        SwingUtilities.invokeLater {
            // check if window is already created
            AppManager.windows.firstOrNull()?.let { window ->
                Logger.debug(STRINGS[25])
                // Cancelling the pending delayed close keeps the hidden window alive so it can be
                // reused instead of recreated.
                closeWindowJob?.let {
                    it.cancel()
                    closeWindowJob = null
                }

                // Only an unforced call on an already visible window reaches the hide branch.
                if (force || !window.window.isVisible) {
                    // Contextual window position
                    if (lastKnownLocation != Point.zero) {
                        val (size, offset) = fitWindowIntoScreen(lastKnownLocation)
                        window.setLocation(offset.x, offset.y)
                        window.setSize(size.width, size.height)
                    }

                    // make sure the window is physically visible
                    window.window.isVisible = true

                    // make sure the window appears in front of everything
                    window.window.toFront()

                    if (window is AppWindow) {
                        val settings = settingsManager.settings
                        window.setupWindowPlatformSpecific(settings.ui.windowMode)
                    }

                    if (OS.isMac()) {
                        // let the application take the focus on macOS
                        NativeInteropMacOs.allowActivation()
                    }

                    // Fires for every reshow, whatever the window mode.
                    onWindowShown()
                } else {
                    hideWindow(window)
                }
            } ?: run {
                if (OS.isMac()) {
                    // let the application take the focus on macOS
                    NativeInteropMacOs.allowActivation()
                }

                // `create` reads `lastKnownLocation`, which was updated above when a non-zero
                // location was passed.
                create(initialScreen)

                // In window mode `onWindowShown` is not called here for a newly created window.
                if (!settingsManager.settings.ui.windowMode) {
                    onWindowShown()
                }
            }
        }
    }

    /**
     * Pending delayed close of the hidden window; `show` cancels it to reuse the window, and the
     * job clears it itself when done.
     */
    private var closeWindowJob: Job? = null
    /**
     * Returns at once for an invisible window, so repeated hides do not restart the timer or call
     * `onWindowHidden` again.
     */
    private fun hideWindow(window: AppFrame) {
        if (!window.window.isVisible)
            return

        closeWindowJob?.cancel()
        // A negative timeout setting is treated as 0, which closes on the next Swing dispatch.
        closeWindowJob = launch(Dispatchers.Swing) {
            delay(
                max(
                    settingsManager.settings.internal.reuseWindowTimeoutMillis,
                    0L
                )
            )
            Logger.debug(HIDE_WINDOW_STRINGS[1])
            try {
                window.close()
            } catch (t: Throwable) {
                Logger.error(t, HIDE_WINDOW_STRINGS[2])
            }

            // make sure the focus listener is removed after closing
            focusListener?.let {
                try {
                    window.window.removeWindowFocusListener(it)
                } catch (ignore: Throwable) {
                    // ignore
                }
                focusListener = null
            }

            closeWindowJob = null
        }
        // Visibility changes immediately, while the close waits for the job above;
        // `onWindowHidden` is therefore reported before the close.
        window.window.isVisible = false
        Logger.debug("${STRINGS[8]}${AppManager.windows.size}")
        onWindowHidden()
    }

    /**
     * Binds back navigation, settings navigation, an update check and quit to the given window.
     * Only back is registered as a non-preview shortcut; the others use `addShortcut`'s defaults.
     */
    fun ApplicationShortcuts(window: ComposeApplicationWindow, navigator: Navigator, applicationManager: ApplicationManager) {
        // keybindings for navigation
        window.addShortcut(navigateBack, false) {
            navigator.navigateBack()
        }
        window.addShortcut(navigateToSettings) {
            statisticsManager.event(Counters.UI.SelfSettings, EventAction.Open + EventGenerator.Hotkey)
            navigator.navigate(Screen.Settings())
        }
        // The update check runs in a coroutine from this scope, so with no dispatcher given it
        // runs on the IO dispatcher.
        window.addShortcut(checkForUpdates) {
            launch {
                runUpdateCheck(applicationManager)
            }
        }
        window.addShortcut(quitApp) {
            AppManager.exit()
        }
    }

    /**
     * Returns the bounds and screen insets of the display containing `location`; when no display
     * contains it, the first configuration found is used.
     */
    private fun getDisplaySize(location: Point): Pair<Rectangle?, Insets> {
        // Every configuration of every screen device is collected, so a device may contribute
        // several candidate rectangles.
        val displays = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.let { devices ->
            ArrayList<GraphicsConfiguration>().also { configurations ->
                devices.forEach { device ->
                    configurations += device.configurations
                }
            }
        }
        Logger.info("${STRINGS[9]}${displays.joinToString {
            "$it (${it.bounds})"
        }}")
        // the display under the location, or the first one
        val display = displays.firstOrNull { it.bounds.contains(location.x, location.y) } ?: displays.first()
        val bounds = display.bounds
        // A null insets result is replaced by zero insets so the clamping math always has values.
        val insets = Toolkit.getDefaultToolkit().getScreenInsets(display) ?: Insets(0, 0, 0, 0)
        Logger.info("${STRINGS[17]}$bounds${STRINGS[27]}$insets${STRINGS[20]}$location")
        return bounds to insets
    }

    /**
     * Both tables are built when the companion is first used, from length-prefixed chunks decoded
     * with `scramble` and `decode`.
     */
    private companion object {
        private val STRING_MASKS = intArrayOf(24, 119, 86, 96, 88, 10, 18)
        private val HIDE_WINDOW_MASKS = intArrayOf(17, 127, 30, 108, 99, 57, 21)

        // encoded string constants
        private val STRINGS: Array<String> = run {
            val strings = arrayOfNulls<String>(38)
            var index = 0
            var source = ""
            var length = source.length
            var chunk = '\u0012'.code
            var offset = -1
            var key = 55
            var secondPart = false
            // Each iteration decodes the chunk whose length sits just before it, then reads the
            // next length. After the first source ends, the loop switches once to a second source
            // with key 50 and a different starting length, and stops when that one ends.
            while (true) {
                offset++
                strings[index++] = decode(key, scramble(source.substring(offset, offset + chunk), 0x12), STRING_MASKS)
                offset += chunk
                if (offset < length) {
                    chunk = source[offset].code
                    continue
                }
                if (secondPart) break
                secondPart = true
                source = ""
                length = source.length
                chunk = '\u000f'.code
                offset = -1
                key = 50
            }
            @Suppress("UNCHECKED_CAST")
            strings as Array<String>
        }

        // encoded string constants used while closing the window
        private val HIDE_WINDOW_STRINGS: Array<String> = run {
            val strings = arrayOfNulls<String>(3)
            var index = 0
            val source = ""
            val length = source.length
            var chunk = '/'.code
            var offset = -1
            while (true) {
                offset++
                strings[index++] = decode(106, scramble(source.substring(offset, offset + chunk), 0x15), HIDE_WINDOW_MASKS)
                offset += chunk
                if (offset >= length) break
                chunk = source[offset].code
            }
            @Suppress("UNCHECKED_CAST")
            strings as Array<String>
        }

        /**
         * A chunk of one character is XORed with `shortMask` before decoding; longer chunks pass
         * through unchanged.
         */
        private fun scramble(s: String, shortMask: Int): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor shortMask).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with `key xor masks[i % 7]`, so the seven masks repeat along the
         * string. The result is interned.
         */
        private fun decode(key: Int, chars: CharArray, masks: IntArray): String {
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }

}

/**
 * Sets the window width and the largest height `fitWindowIntoScreen` allows, before the
 * 80%-of-display cap applies.
 */
private val defaultWindowSize = IntSize(440, 700)
