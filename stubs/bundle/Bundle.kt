// Stand-in for the Firestore SDK's bundle model: a bundle's metadata and its named queries.
package bundle

import core.Target
import model.SnapshotVersion

data class BundleMetadata(
    val bundleId: String,
    val schemaVersion: Int,
    val createTime: SnapshotVersion,
    val totalDocuments: Int,
    val totalBytes: Long,
)

/** [limitType]: 1 keeps the first documents, 2 the last. */
data class BundledQuery(val target: Target, val limitType: Int)

data class NamedQuery(val name: String, val bundledQuery: BundledQuery, val readTime: SnapshotVersion)
