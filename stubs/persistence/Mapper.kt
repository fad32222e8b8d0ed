// Stand-in for the Firestore SDK's cache row mapper: turns a cursor row into an object.
package persistence

fun interface Mapper {
    fun apply(obj: Any?): Any?
}
