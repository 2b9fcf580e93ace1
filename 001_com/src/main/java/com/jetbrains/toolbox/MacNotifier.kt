/*
 * Shows a macOS notification by creating a notification object through Foundation calls, setting
 * its text, and passing it to a center object obtained from another class. info and warn behave
 * the same, and count and progress reports do nothing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Foundation
import com.jetbrains.toolbox.interop.ID
import com.jetbrains.toolbox.model.Version

class MacNotifier : Notifier {

    private fun showMacNotification(text: String) {
        val notification: ID = Foundation.invoke(Foundation.getClass(strings[6]), strings[9])
        // The extra call is made only when homePath compares below the version parsed from the
        // table.
        if (Settings.instance.homePath < Version(strings[11])) {
            Foundation.invoke(notification, strings[8], Foundation.nsString(strings[7]))
        }
        Foundation.invoke(notification, strings[10], Foundation.nsString(text.replace("", strings[4])))
        val notificationCenter =
            Foundation.invoke(Foundation.getClass(strings[5]), strings[3])
        Foundation.invoke(notificationCenter, strings[2], notification)
        Foundation.invoke(notification, strings[1])
    }

    override suspend fun info(message: String) = showMacNotification(message)

    override suspend fun warn(message: String) = showMacNotification(message)

    override fun reportCount(count: Long) = Unit

    override fun reportProgress(progress: TaskSnapshot) = Unit

    companion object {
        private val strings = arrayOf("cz狨力߯ڪ", "Ь擜¿", ")5l莾", "7邹]Ýѯ!ز", "٩˧ڴp衮ʂۣ&", ")rl$;鯷,ɤ", ".K.呲=嚧@", "xnr*", "", "<幠=_-,i坢", "0gׇ 5", "1uΨ3̱ٞ~r#ӭ", "I S")
    }
}
