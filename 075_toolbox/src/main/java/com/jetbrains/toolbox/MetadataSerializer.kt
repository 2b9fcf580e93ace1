/*
 * Serializes an installation into an fR object for an install action. The object holds two boolean
 * flags: managed with product info, and whether a last path is recorded. It adds string entries
 * for the last path, the base name and the resolved name only when each is present. A nested
 * object maps each ConflictDetector group name to an array built from each item's source state.
 * validate is empty, so nothing here checks the result.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

class MetadataSerializer(
    private val dataSource: PersistentState,
    private val nameResolver: ArtifactNameResolver,
    private val metadataProvider: ConflictDetector
) : InstallAction {

    override val name: String
        get() = stringTable[1]

    /**
     * Always returns a non-null object here, even when every optional value is missing.
     */
    override fun serialize(installation: Installation): fR? {
        val lastPath = dataSource.lastPath
        val result = objectOf(
            stringTable[10] to (installation.isManaged() && installation.source.productInfo != null),
            stringTable[4] to (lastPath != null)
        )
        // Missing values are left out instead of being written as null, so readers must treat an
        // absent key as "no value".
        putIfPresent(result, stringTable[3], lastPath)
        putIfPresent(result, stringTable[6], nameResolver.computeBaseName(installation))
        putIfPresent(result, stringTable[8], nameResolver.resolveArtifactName(installation))
        // Each group becomes an array in the order its items come back. An empty group gives an
        // empty array.
        val groups = metadataProvider.groupByName(installation)
        val groupsObject = buildObject()
        for (entry in groups.entries) {
            val key = entry.key
            val items = entry.value
            // Sized ahead to the item count, since exactly one element is added per item.
            val elements = ArrayList<fN>(items.size)
            for (item in items) {
                elements.add(toElement(item.source.state))
            }
            groupsObject.c(key, elements.arrayOf())
        }
        // The groups object is always attached, even when there are no groups.
        result.a(stringTable[5], groupsObject)
        return result
    }

    private fun putIfPresent(result: fR, key: String, value: String?) {
        if (value != null) result.a(key, value)
    }

    override fun validate(result: fR, installation: Installation) {}

    companion object {
        private val stringTable = arrayOf(
            "\u0005\u0015\u00195\u0018\u0000\u0017",
            "}\u0016\u0017\b\u001D\u0016\u0005\f\u0007\u0006",
            "(/$,",
            "%&)%*,",
            "8(16/",
            "*<,(!,**8",
            "(,*",
            ">/#0",
            "<&\u0019",
            "=  &#&\".",
            " !#8!*",
            "<+\u001B*!$",
            "+,6"
        )
    }
}
