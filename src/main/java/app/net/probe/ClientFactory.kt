/*
 * Supplies the Fetcher used for downloads and the Uploader used for uploads.
 */
package app.net.probe

interface ClientFactory {
    fun createFetcher(): Fetcher

    fun createUploader(): Uploader
}
