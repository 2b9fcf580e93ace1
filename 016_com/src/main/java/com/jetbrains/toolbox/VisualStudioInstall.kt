/*
 * Records a Visual Studio installation by its folder, major and minor version, short name, hive
 * and wave. Value equality and hashing cover all six fields, so instances work as set members or
 * map keys. The text form joins each field to a label from the companion array.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * Private to this file, so only code in this file can create it.
 */
private class VisualStudioInstall(
    val path: File,
    private val vsVersion: Int,
    private val vsVersionMinor: Int,
    val shortName: String,
    val hive: String,
    val wave: Int
) {

    override fun toString(): String {
        return strings[4] + path + strings[2] + vsVersion + strings[1] + vsVersionMinor + strings[0] + shortName + strings[8] + hive + strings[6] + wave
    }

    override fun hashCode(): Int {
        // Starts from the path hash and folds in each remaining field with multiplier 31, in the
        // same order that equals checks them.
        var result = path.hashCode()
        result = 31 * result + vsVersion.hashCode()
        result = 31 * result + vsVersionMinor.hashCode()
        result = 31 * result + shortName.hashCode()
        result = 31 * result + hive.hashCode()
        return 31 * result + wave.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else if (other !is VisualStudioInstall) {
            return false
        } else {
            // All six fields must match, and File equality compares path names, not file contents.
            return (path == other.path && vsVersion == other.vsVersion && vsVersionMinor == other.vsVersionMinor && shortName == other.shortName && hive == other.hive
                    && wave == other.wave)
        }
    }

    companion object {
        private var strings = arrayOf("rV9N\u000CC7k{&\u000Ba\u001D2:", "\u000FS]\u0000~", "L\u000C", "*+Inu`I\u0002c\u00140(#m\u0005|", "NIO\u0005Wz1=N]q]\"zjmg\u0001n", "P1IryR", "{", "/|PTu!\u0001=W\u0017Z,\u000394", ":y\u001Ai#\u0016\u0013\u0004O\u0004\u0002\u0003\u001D\u000C \u0000+H\u0011<\u0005$\u000CE\u001C\u0007XB", ">n^6St+\u0011\u0011oJj:x\$Qsi<aD^:\u0000;+IF>Uc,CFx0B%Sn\u001C,&:Dy+\u001A(!?y%\u0018")
    }
}
