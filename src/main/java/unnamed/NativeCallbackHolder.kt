package unnamed

import com.sun.jna.Callback

object NativeCallbackHolder {

    // Strong references to callbacks handed to native code
    private val nativeCallbacks = mutableListOf<Callback>()

    fun <T : Callback> hold(callback: T): T {
        this@NativeCallbackHolder.nativeCallbacks.add(callback)
        return callback
    }

    fun drop(callback: Callback): Boolean = this@NativeCallbackHolder.nativeCallbacks.remove(callback)
}
