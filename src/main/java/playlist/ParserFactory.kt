/*
 * Builds payload parsers, either plain or from a multivariant and a media playlist.
 */
package playlist

import parser.PayloadParser

interface MultivariantPlaylist

interface MediaPlaylist

interface ParserFactory {
    fun createParser(): PayloadParser

    fun createMediaParser(multivariant: MultivariantPlaylist, media: MediaPlaylist): PayloadParser
}
