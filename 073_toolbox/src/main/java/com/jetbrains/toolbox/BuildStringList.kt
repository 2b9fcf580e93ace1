package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ChannelInfo
import com.jetbrains.toolbox.serialization.StringToken
import com.jetbrains.toolbox.serialization.UpdateStateTracker
import kotlin.b.pl
import kotlin.e.qm

private class BuildStringList(private val applicationManager: ApplicationManager, private val continuation: qm, private val item: UpdateStateTracker, private val names: List<String>) : Function1<ChannelInfo, Unit> {
    override fun invoke(channelInfo: ChannelInfo) {
        val arrayList = ArrayList<StringToken>()
        val str = Environment.getName()
        for (str2 in names) {
            val token = StringToken(str2)
            arrayList.add(token)
            if (str == null) {
                break
            }
        }
        channelInfo.setTokens(pl.f(arrayList))
    }
}
