/*
 * Declares how a plugin call answers: with one success value or with one throwable.
 */
package plugin

/** The result of a plugin call; the plugin's channel handler hands it in. */
interface Result<T> {
    fun success(value: T)

    fun error(throwable: Throwable)
}
