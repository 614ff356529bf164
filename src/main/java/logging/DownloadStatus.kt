package logging

/** The outcome of a model's download check. */
class DownloadStatus(private val downloaded: Boolean) {
    fun isDownloaded() = downloaded
}
