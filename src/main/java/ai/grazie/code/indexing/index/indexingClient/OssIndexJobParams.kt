package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.model.storage.RepoFileStorageReadWrite

import java.nio.file.Path

/**
 * Params for the oss indexing job
 */
class OssIndexJobParams {
    /**
     * File system storage where indexed objects source files and outputs are stored
     */
    lateinit var ossFileStorage: RepoFileStorageReadWrite
        /**
         * Reading either property before it has been assigned throws
         * UninitializedPropertyAccessException, and only this class can assign them.
         */
        private set

    /**
     * Root directory of the indexed project
     */
    lateinit var projectDir: Path
        private set
}
