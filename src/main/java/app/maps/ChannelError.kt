package app.maps

/** An error of a channel call, as the other side reports it. */
class ChannelError(
    @JvmField val code: String,
    override val message: String?,
    @JvmField val details: Any?,
) : Throwable()
