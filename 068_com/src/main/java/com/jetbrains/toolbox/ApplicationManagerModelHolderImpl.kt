/*
 * Holds a replaceable ApplicationManagerModel, which starts with two empty lists.
 */
package com.jetbrains.toolbox

class ApplicationManagerModelHolderImpl : ApplicationManagerModelHolder {
    override var model = ApplicationManagerModel(
        emptyList(),
        emptyList(),
    )
}
