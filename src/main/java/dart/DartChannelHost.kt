/*
 * Gives messaging.Messenger and messaging.Reply the names DartChannelHost and ReplySink.
 */
package dart

typealias DartChannelHost = messaging.Messenger

typealias ReplySink = messaging.Reply
