// Stand-in for the Firestore SDK's query target: the path of the collection it reads.
package core

/**
 * This holds only a path; Firestore's Target also holds filters, ordering, limit and bounds.
 */
data class Target(val path: String)
