/*
 * Configures the native Win32 window behind a Compose desktop AppWindow, choosing either normal
 * stacking or an always-on-top window that does not take activation, then enables its shadow. The
 * handle comes from the AWT peer through JNA, and any failure is only logged. A private string
 * table is decoded from chunked data while the file's properties are initialized, and that run
 * sets flowState, which flowMarker reads.
 */
package com.jetbrains.toolbox.platform

import androidx.compose.desktop.AppWindow
import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef.HWND
import com.sun.jna.platform.win32.WinUser
import java.awt.peer.ComponentPeer
import org.tinylog.kotlin.Logger
import sun.awt.AWTAccessor
import sun.awt.windows.WComponentPeer

/**
 * Shared state: the string table initializer sets it to 88, and flowMarker returns 81 only while
 * it is still 0.
 */
var flowState: Int = 0

// Encoded string table: chunks whose lengths are stored in the data itself, the first one being 6 chars long.
private val strings: Array<String> = {
    val data = ""
    val length = data.length
    val b = Array(2) {""}
    var i = 0
    var chunk = 6
    flowState = 88
    var pos = -1

    while (true) {
        // Starting at -1 makes the first chunk begin at index 0. On later passes this skips the
        // character that held the chunk length.
        pos++
        b[i++] = decryptString(67, data.substring(pos, pos + chunk).toXorChars())
        pos += chunk
        if (pos >= length) {
            break
        }
        // The character right after a chunk gives the next chunk's length. For example, a 6-char
        // chunk at 0..5 puts the length at index 6, and the next chunk starts at 7.
        chunk = data[pos].code
    }

    b
}()
const val WS_EX_TOPMOST = 0x00000008
const val WS_EX_NOACTIVATE = 0x08000000


/**
 * These are the insert-after handles passed to SetWindowPos: 0 places the window at the top, and
 * -1 places it in the topmost band.
 */
val HWND_TOP = HWND(Pointer.createConstant(0x0000))
val HWND_TOPMOST = HWND(Pointer.createConstant(-1))


/**
 * Only a one-character string has its character XORed with 71. Longer arrays come back unchanged.
 */
private fun String.toXorChars(): CharArray {
    val array = toCharArray()
    return if (array.size < 2) {
        array[0] = (array[0].code xor 71).toChar()
        array
    } else {
        array
    }
}

// Decodes an encoded string with a repeating 7-value key combined with the given key.
private fun decryptString(i: Int, cs: CharArray): String {

    val len = cs.size
    for (j in 0 until len) {
        val c = cs[j]
        // The key cycles with period 7, so positions 0 and 7 both use 74.
        val k = when (j % 7) {
            0 -> 74
            1 -> 122
            2 -> 58
            3 -> 110
            4 -> 14
            5 -> 101
            else -> 71
        }
        // Each char is XORed with i xor k. For i=67 at j=0 this is 67 xor 74 = 9.
        cs[j] = (c.code xor (i xor k)).toChar()
    }
    return String(cs).intern()
}
/**
 * Returns 81 while flowState is still 0, otherwise 0.
 */
fun flowMarker(): Int {
    if (flowState == 0) {
        return 81
    }
    return 0
}
fun setupWindowPlatformSpecific(window: AppWindow, windowMode: Boolean) {
    try {
        // AWT has no peer until the native window exists, so this can be null.
        val peer = AWTAccessor.getComponentAccessor().getPeer<ComponentPeer>(window.window)
        peer ?: throw NullPointerException(strings[1])
        // Only the Windows AWT peer exposes hWnd. On other toolkits the cast fails and the error
        // is logged below.
        val hwnd = HWND(Pointer((peer as WComponentPeer).hWnd))
        val Kernel32 = User32.INSTANCE
        // In window mode, extended styles are reset to 0. Otherwise the window is made topmost and
        // non-activating, so clicks do not take focus.
        Kernel32.SetWindowLong(hwnd, WinUser.GWL_EXSTYLE, if (windowMode) 0 else WS_EX_TOPMOST or WS_EX_NOACTIVATE)
        // 3 = SWP_NOSIZE | SWP_NOMOVE
        Kernel32.SetWindowPos(hwnd, if (windowMode) HWND_TOP else HWND_TOPMOST, 0, 0, 0, 0, 3)
        NativeInteropWin32.enableVistaShadow(hwnd)
    } catch (t: Throwable) {
        // Every error, native or cast, is logged and swallowed, so the window stays as created.
        Logger.error(t)
    }
}
