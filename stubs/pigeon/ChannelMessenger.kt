// Stand-in: the pigeon code's name for the Flutter engine's messenger.
package pigeon

typealias ChannelMessenger = channel.BinaryMessenger
