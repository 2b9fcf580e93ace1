package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader

/**
 * The images the subscriptions bring for themselves and for the tools the feed may give no icon, read from the
 * application's resources (images/subscriptions/, images/tools/).
 */
internal object ImageDataLoader {
    object Subscriptions {
        private val reader = jvmResourceReader("images/subscriptions/")
        val app: ImageResource = reader.image("app.svg")
        val dul: ImageResource = reader.image("dul.svg")
    }

    object Tools {
        private val reader = jvmResourceReader("images/tools/")
        val aiAssistant: ImageResource = reader.image("ai-assistant.svg")
        val reSharper: ImageResource = reader.image("resharper.svg")
        val reSharperCpp: ImageResource = reader.image("resharper-cpp.svg")
        val dotCover: ImageResource = reader.image("dotcover.svg")
        val dotPeek: ImageResource = reader.image("dotpeek.svg")
    }
}
