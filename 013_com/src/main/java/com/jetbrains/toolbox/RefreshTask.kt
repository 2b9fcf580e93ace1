/*
 * A timer task whose every run calls flush on the message sender.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import java.util.TimerTask

class RefreshTask(private val messageSender: MessageSender, private val settings: Zga) : TimerTask() {
    override fun run() {
        messageSender.flush()
    }
}
