/*
 * A JNA Callback, so native code can call this Kotlin lambda, passing five wide-character strings.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Callback
import com.sun.jna.WString

fun interface VisualStudio2017InstanceCallback : Callback {
  operator fun invoke(
    instanceId: WString,
    installationPath: WString,
    installationVersion: WString,
    displayName: WString,
    productId: WString
  )
}
