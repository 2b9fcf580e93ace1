/*
 * Fills a FusFieldDescriptions.ToolActionUpdate from the constructor values, with product taken
 * from a fixed string, from set to the running Build.version and to set to the given build.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions

class ToolActionUpdateFiller(
    private val id: Int,
    private val stage: String,
    private val isAutoUpdate: Boolean,
    private val build: String,
    private val result: String
) : (FusFieldDescriptions.ToolActionUpdate) -> Unit {

    override fun invoke(update: FusFieldDescriptions.ToolActionUpdate) {
        update.id = id
        update.apply {
            product = fieldNames[1]
            // The qualifier is needed because the record's own stage and result properties shadow
            // the constructor fields inside apply.
            stage = this@ToolActionUpdateFiller.stage
            autoUpdate = isAutoUpdate
            from = Build.version
            to = build
            result = this@ToolActionUpdateFiller.result
        }
    }

    companion object {
        private val fieldNames = decodeStrings {
            listOf(
                "\uD850\uDDDF",
                "'*\\\u0002\u0013檮")
        }
    }

}
