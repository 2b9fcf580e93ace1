/*
 * Holds optional index job settings.
 */
package ai.grazie.code.indexing.index.indexingClient

/**
 * Index job parameters
 */
class IndexJobParams {
    /**
     * Starts as null and can be set only inside this class.
     */
    var ossParams: OssIndexJobParams? = null
        private set
}
