// Stand-in: the pigeon code's name for the Flutter engine's BasicMessageChannel.
package channels

typealias PigeonMessageChannel = messaging.BasicMessageChannel
