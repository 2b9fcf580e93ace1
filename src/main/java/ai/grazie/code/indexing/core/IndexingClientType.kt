/*
 * A closed set of indexing client kinds that `kotlinx.serialization` can serialize
 * polymorphically.
 */
package ai.grazie.code.indexing.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class IndexingClientType(private val typeName: String) {

    /**
     * `SerialName` pins the serialized type discriminator, so renaming or moving this object
     * leaves stored data readable.
     */
    @SerialName("DefaultClientType")
    object DefaultClientType : IndexingClientType("Default")

    @SerialName("RaptorClientType")
    object RaptorClientType : IndexingClientType("Raptor")

    @SerialName("CommitClientType")
    object CommitClientType : IndexingClientType("Commit")
}
