package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.SelfApi
import com.jetbrains.toolbox.SettingsReader
import kotlin.b.px
import kotlin.jvm.internal.Ref

/**
 * Passes the values read from the settings, together with the host, to [handleCommandArgs].
 */
internal class ProcessStartupTask(private val settings: SettingsReader, private val host: Ref.ObjectRef<SelfApi>) {
    
    public suspend fun run() {
        val args = (settings.getValues())
        
        handleCommandArgs(px.j(args), (host.element))
    }
}
