/*
 * Holds one installed .NET tool record: its path, a major and a minor version number, a short
 * name, a hive and a wave. toString builds the text by putting a fixed label from the companion
 * array before each field. The labels are chosen by index rather than in array order.
 */
package com.jetbrains.toolbox

private data class InstalledDotNetTool(val path: java.io.File, val vsVersion: Int, val vsVersionMinor: Int, val shortName: String, val hive: String, val wave: Int) {
    companion object {
        private val decodedStrings =
                arrayOf("\u001E\u0001::*50\u001F!\u0005,$ \u001F'(\u001E\u0012*5\",/\u0007-,\u0003\u0000i//\r6$",
                        "{Hr(\'w%x{9\u007Fz%xu\u007F.%r,ap",
                        "p",
                        "$#)=#*&'m\u001C\u00044*! =%5)/=$",
                        "31$.\"6;\u0007+\"*\u0010$5",
                        "(<\u00111&-32<s\u0002&./*",
                        " ",
                        ".?\"<v\u00165%,\'3-73\u000063)\u0007(&\t+\"9*",
                        "rw7>}wb<&c</<k\'ts-7",
                        "7>9\'676",
                        "9\'6761)\u0001",
                        "$$)=\">#&)::&=4s5& )",
                        "]l8/0//")
    }

    override fun toString(): String{
        // The output depends on these exact indices, so reordering the array changes the text.
        return decodedStrings[11] + path + decodedStrings[9] + vsVersion + decodedStrings[6] + vsVersionMinor + decodedStrings[8] + shortName + decodedStrings[5] + hive + decodedStrings[1] + wave + ""
    }

}
