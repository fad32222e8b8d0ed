// Stand-in: the Firestore SDK's name for the Firebase Timestamp.
package time

typealias Timestamp = firebaseapp.Timestamp
