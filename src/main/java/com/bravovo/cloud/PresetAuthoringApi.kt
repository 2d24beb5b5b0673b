/*
 * Uploads a preset draft as one multipart POST and returns the ids of the created preset and
 * version. submit writes the metadata part and then one part per image through the private part
 * helper. It ends the body with the closing boundary and only then reads the reply through
 * decodeAppResponse. A failure at any step is reported to ClientErrorReporter and rethrown, and
 * the finally block disconnects the connection on every path.
 */
package com.bravovo.cloud

import android.content.Context
import android.net.Uri
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PresetAuthoringApi {
    private const val PATH = "/app/v1/me/preset-submissions"

    /**
     * Sends the draft as multipart/form-data: the JSON metadata, one cover and one part per
     * reference image. The reply uses the same envelope as appApiCall.
     */
    suspend fun submit(context: Context, token: String, draft: PresetAuthoringDraft): PresetSubmitted = withContext(Dispatchers.IO) {
        // A random UUID makes it very unlikely that the delimiter string shows up inside the image
        // bytes, where it would cut a part short.
        val boundary = "bravovo-${UUID.randomUUID()}"
        val connection = (URL("${BuildConfig.API_BASE_URL}$PATH").openConnection() as HttpURLConnection)
        connection.requestMethod = "POST"
        // Both the connect step and each blocking read may wait up to 60 seconds before a
        // SocketTimeoutException.
        connection.connectTimeout = 60_000
        connection.readTimeout = 60_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        connection.doOutput = true
        // Streamed in chunks, so the images are not held in memory to compute a length.
        connection.setChunkedStreamingMode(0)
        try {
            // Closing the buffered stream through use flushes it and closes the request body,
            // which sends the last chunk before the response is read.
            connection.outputStream.buffered().use { output ->
                output.part(boundary, "metadata", null, "application/json") {
                    it.write(presetSubmissionMetadata(draft).toString().toByteArray(Charsets.UTF_8))
                }
                // The order is the cover first, if set, then the references in draft order. The
                // form field name repeats, for example cover, references, references.
                val images = listOfNotNull(draft.coverUri).map { "cover" to it } +
                    draft.referenceUris.map { "references" to it }
                images.forEach { (name, value) ->
                    val uri = Uri.parse(value)
                    val filename = context.queryName(uri)
                    // The content type is the resolver's answer, else a guess from the file name,
                    // else application/octet-stream.
                    val type = context.contentResolver.getType(uri)
                        ?: URLConnection.guessContentTypeFromName(filename)
                        ?: "application/octet-stream"
                    output.part(boundary, name, filename, type) {
                        openValidatedImageStream(context, uri).use { input -> input.copyTo(it) }
                    }
                }
                // The boundary followed by two dashes marks the end of the multipart body; without
                // it the server cannot tell that the last part is complete.
                output.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            }
            val data = decodeAppResponse(connection)
            PresetSubmitted(
                presetUid = data.getString("presetUid"),
                versionUid = data.getString("versionUid"),
                versionNumber = data.getInt("versionNumber"),
            )
        } catch (error: Throwable) {
            // Reported under the same scene form as appApiCall failures.
            ClientErrorReporter.report("api:POST $PATH", error)
            // Rethrowing keeps the original exception for the caller after it has been reported.
            throw error
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Writes one part: the delimiter line, then Content-Disposition and Content-Type, a blank
     * line, the body, and a trailing CRLF that comes before the next delimiter. For example, name
     * cover with filename a"b.jpg gives form-data; name="cover"; filename="a%22b.jpg".
     */
    private fun OutputStream.part(
        boundary: String,
        name: String,
        filename: String?,
        type: String,
        body: (OutputStream) -> Unit,
    ) {
        val disposition = buildString {
            append("form-data; name=\"").append(name).append('"')
            // Quotes and line breaks in a file name are percent-encoded so the header stays intact.
            filename?.let {
                append("; filename=\"")
                append(it.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A"))
                append('"')
            }
        }
        write("--$boundary\r\nContent-Disposition: $disposition\r\nContent-Type: $type\r\n\r\n".toByteArray(Charsets.UTF_8))
        body(this)
        write("\r\n".toByteArray(Charsets.UTF_8))
    }
}
