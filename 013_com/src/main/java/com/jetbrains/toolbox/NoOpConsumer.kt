package com.jetbrains.toolbox

import com.vendor.json.tree.node.ConfigDocument

// Accepts a document and does nothing with it.
internal object NoOpConsumer : (ConfigDocument) -> Unit {
    override fun invoke(document: ConfigDocument) {
    }
}
