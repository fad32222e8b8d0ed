// Stand-in for the Firestore SDK's snapshot version: a point in time.
package model

import firebaseapp.Timestamp

data class SnapshotVersion(val timestamp: Timestamp)
