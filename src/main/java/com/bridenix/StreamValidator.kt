package com.bridenix

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

/**
 * Validates stream URLs before handing them to ExoPlayer.
 *
 * Checks performed (in order):
 * 1. HTTP GET to confirm server responds with 2xx
 * 2. Content-Type header sanity check (must not be text/html)
 * 3. Reads up to 8 KB of data from the stream to find valid frames
 * 4. Magic-byte / sync-word detection for known audio formats (ADTS, MP3, OGG, etc.)
 * 5. Timeout protection (5 s connect, 5 s read)
 */
object StreamValidator {

    private const val TAG = "StreamValidator"
    private const val CONNECT_TIMEOUT_MS = 5000
    private const val READ_TIMEOUT_MS = 5000
    private const val SAMPLE_SIZE = 8192          // read 8 KB to find frames
    private const val MIN_VALID_FRAMES = 2        // expect AT LEAST 2 frames
    private const val MAX_FRAME_SIZE = 8192       // max plausible frame

    data class ValidationResult(
        val isValid: Boolean,
        val format: String = "unknown",
        val error: String? = null
    )

    /**
     * Validate a stream URL by probing the first few bytes.
     * This is a blocking call — run on a background thread.
     */
    fun validate(streamUrl: String): ValidationResult {
        return try {
            // A non-HTTP scheme fails this cast and ends in the generic catch as "Unexpected
            // error"; a malformed URL is an IOException and reports "Connection failed".
            val connection = URL(streamUrl).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                connection.readTimeout = READ_TIMEOUT_MS
                // Asks for an uncompressed body, so the sampled bytes are the audio itself rather
                // than encoded data the sync search cannot read.
                connection.setRequestProperty("Accept-Encoding", "identity")
                // Asks the server not to interleave ICY metadata blocks, which would break the
                // frame walk.
                connection.setRequestProperty("Icy-MetaData", "0")
                connection.instanceFollowRedirects = true

                // Reading the response code sends the request, so the timeouts and headers above
                // must be set first.
                val responseCode = connection.responseCode
                val contentType = (connection.contentType ?: "").lowercase()

                if (responseCode !in 200..299) {
                    return ValidationResult(false, error = "HTTP $responseCode")
                }

                // Must not be HTML / plain text
                if (contentType.contains("text/html") || contentType.contains("text/plain")) {
                    return ValidationResult(false, error = "Server returned $contentType, not audio")
                }

                // If content-type IS a playlist/manifest, that's OK — ExoPlayer can handle it
                if (contentType.contains("mpegurl") ||
                    contentType.contains("x-scpls") ||
                    contentType.contains("application/vnd.apple") ||
                    streamUrl.endsWith(".m3u8", true) ||
                    streamUrl.endsWith(".m3u", true) ||
                    streamUrl.endsWith(".pls", true)
                ) {
                    // Playlists are accepted without reading the body. A matching URL suffix is
                    // enough, whatever the content type.
                    return ValidationResult(true, format = "playlist")
                }

                // Read raw audio data for frame validation
                val rawData = connection.inputStream.use { stream ->
                    val buf = ByteArray(SAMPLE_SIZE)
                    var total = 0
                    while (total < SAMPLE_SIZE) {
                        val n = stream.read(buf, total, SAMPLE_SIZE - total)
                        if (n == -1) break
                        total += n
                    }
                    // Reads until the buffer is full or the stream ends. A live stream that stalls
                    // throws a timeout instead, failing the whole validation.
                    buf.copyOf(total)
                }

                // Step 1: Minimum data check
                if (rawData.size < 4) {
                    return ValidationResult(false, error = "Stream returned insufficient data (${rawData.size} bytes)")
                }

                // Step 2: Check for HTML disguised as audio
                val prefix = String(rawData, 0, rawData.size.coerceAtMost(256), Charsets.US_ASCII).trimStart()
                // Leading whitespace is trimmed first, and the checks ignore case.
                if (prefix.startsWith("<!DOCTYPE", true) || prefix.startsWith("<html", true) || prefix.startsWith("<HTML", true)) {
                    return ValidationResult(false, error = "Server returned HTML instead of audio")
                }

                // Known magic bytes for non-frame formats
                if (rawData.size >= 4 && rawData[0] == 0x4F.toByte() && rawData[1] == 0x67.toByte() &&
                    rawData[2] == 0x67.toByte() && rawData[3] == 0x53.toByte()) {
                    // The magic-byte checks run before the frame walkers, so a chance sync pair in
                    // these containers cannot reject them.
                    return ValidationResult(true, format = "ogg")
                }
                if (rawData.size >= 4 && rawData[0] == 0x66.toByte() && rawData[1] == 0x4C.toByte() &&
                    rawData[2] == 0x61.toByte() && rawData[3] == 0x43.toByte()) {
                    return ValidationResult(true, format = "flac")
                }
                if (rawData.size >= 3 && rawData[0] == 0x49.toByte() && rawData[1] == 0x44.toByte() &&
                    rawData[2] == 0x33.toByte()) {
                    return ValidationResult(true, format = "id3-tagged")
                }

                // Step 3: Frame-level validation — look for valid sync w/ minimum 2 frames

                // ADTS (AAC)
                validateAdts(rawData)?.let { return it }

                // MP3
                validateMp3(rawData)?.let { return it }

                // Unknown format — log but let ExoPlayer try
                Log.w(TAG, "Could not identify stream format, allowing ExoPlayer to attempt playback")
                // An unrecognised format still counts as valid.
                ValidationResult(true, format = "unknown")

            } finally {
                // Runs on every early return above as well.
                connection.disconnect()
            }
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is a subclass of IOException, so this catch must stay ahead
            // of the IOException one.
            ValidationResult(false, error = "Connection timed out")
        } catch (e: IOException) {
            ValidationResult(false, error = "Connection failed: ${e.message}")
        } catch (e: Exception) {
            ValidationResult(false, error = "Unexpected error: ${e.message}")
        }
    }

    // ─── ADTS (AAC) Validation ────────────────────────────────────────────────
    private fun validateAdts(bytes: ByteArray): ValidationResult? {
        // Find first sync word
        val startIdx = findAdtsSync(bytes, 0) ?: return null

        // Walk through frames
        var offset = startIdx
        var frameCount = 0

        // At most three frames are walked. The walk stops when the next header would not fit in
        // the sample.
        while (offset + 7 <= bytes.size && frameCount < 3) {
            val b0 = bytes[offset].toInt() and 0xFF
            val b1 = bytes[offset + 1].toInt() and 0xFF

            // Verify sync word: 12 bits of 1s → first byte 0xFF, top nibble of second byte 0xF
            if (b0 != 0xFF || (b1 and 0xF0) != 0xF0) {
                break
            }

            // A value of 1 means no CRC follows the 7-byte header. A value of 0 adds a 2-byte CRC,
            // hence the 9-byte minimum below.
            val protectionAbsent = bytes[offset + 1].toInt() and 0x01

            // Parse frame length (13 bits across bytes 3-5)
            val frameLength = ((bytes[offset + 3].toInt() and 0x03) shl 11) or
                    ((bytes[offset + 4].toInt() and 0xFF) shl 3) or
                    ((bytes[offset + 5].toInt() and 0xE0) shr 5)

            // Layer bits must be 0 for ADTS; otherwise this is not an ADTS stream (e.g. MP3)
            val layer = (b1 shr 1) and 0x03
            if (layer != 0) {
                // Returning null rather than a failure hands the bytes to the MP3 walker.
                return null
            }

            // Validate sample rate index (byte 2, bits 5-2)
            val samplingFreqIdx = (bytes[offset + 2].toInt() and 0x3C) shr 2
            // Only sampling indices 0 to 12 map to a rate.
            if (samplingFreqIdx > 12) {
                return ValidationResult(false, format = "adts",
                    error = "Invalid sampling frequency index ($samplingFreqIdx)")
            }

            // Validate channel configuration (bit 0 of byte 2 + bits 7-6 of byte 3)
            val channelConfig = ((bytes[offset + 2].toInt() and 0x01) shl 2) or
                    ((bytes[offset + 3].toInt() and 0xC0) shr 6)
            if (channelConfig > 7) {
                return ValidationResult(false, format = "adts",
                    error = "Invalid channel configuration ($channelConfig)")
            }

            // Validate frame length is plausible
            val minLength = if (protectionAbsent == 1) 7 else 9
            if (frameLength < minLength) {
                return ValidationResult(false, format = "adts",
                    error = "ADTS frame length ($frameLength) smaller than header ($minLength)")
            }
            if (frameLength > MAX_FRAME_SIZE) {
                return ValidationResult(false, format = "adts",
                    error = "ADTS frame size ($frameLength) exceeds maximum ($MAX_FRAME_SIZE)")
            }

            // A frame is never shorter than 7 bytes, so the offset always advances.
            frameCount++
            offset += frameLength
        }

        if (frameCount >= MIN_VALID_FRAMES) {
            return ValidationResult(true, format = "adts/aac")
        }

        // Unlike MP3, finding an ADTS sync with too few frames rejects the stream outright. MP3 is
        // not tried.
        return ValidationResult(false, format = "adts",
            error = "Found ADTS sync but only $frameCount valid frame(s)")
    }

    private fun findAdtsSync(bytes: ByteArray, startPos: Int): Int? {
        var i = startPos
        // Stops one byte early so that i + 1 stays in range. An array of 0 or 1 bytes returns
        // null.
        while (i < bytes.size - 1) {
            val b0 = bytes[i].toInt() and 0xFF
            val b1 = bytes[i + 1].toInt() and 0xFF
            if (b0 == 0xFF && (b1 and 0xF0) == 0xF0) {
                return i
            }
            i++
        }
        return null
    }

    // ─── MP3 Validation ───────────────────────────────────────────────────────
    private fun validateMp3(bytes: ByteArray): ValidationResult? {
        val startIdx = findMp3Sync(bytes, 0) ?: return null

        var offset = startIdx
        var frameCount = 0

        // MP3 frame size calculation tables (simplified for MPEG1 Layer 3)
        val bitrates = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, -1)
        val sampleRates = intArrayOf(44100, 48000, 32000, 0)

        while (offset + 4 <= bytes.size && frameCount < 3) {
            val b0 = bytes[offset].toInt() and 0xFF
            val b1 = bytes[offset + 1].toInt() and 0xFF

            // Sync word: 11 bits of 1s
            if (b0 != 0xFF || (b1 and 0xE0) != 0xE0) break

            val headerByte2 = bytes[offset + 2].toInt() and 0xFF
            val bitrateIdx = (headerByte2 shr 4) and 0x0F
            val sampleRateIdx = (headerByte2 shr 2) and 0x03
            val padding = (headerByte2 shr 1) and 0x01

            if (bitrateIdx == 0 || bitrateIdx == 15) {
                return ValidationResult(false, format = "mp3", error = "Invalid MP3 bitrate index ($bitrateIdx)")
            }
            if (sampleRateIdx == 3) {
                return ValidationResult(false, format = "mp3", error = "Invalid MP3 sample rate index")
            }

            val bitrate = bitrates[bitrateIdx]
            val sr = sampleRates[sampleRateIdx]
            if (sr == 0 || bitrate * 1000 == 0) break

            // Integer division truncates. At 128 kbps and 44100 Hz, 144 * 128000 / 44100 = 417, or
            // 418 with padding. The smallest result, 32 kbps at 48000 Hz, is 96, so the offset
            // always advances.
            val frameSize = 144 * bitrate * 1000 / sr + padding
            if (frameSize < 4 || frameSize > MAX_FRAME_SIZE) {
                return ValidationResult(false, format = "mp3", error = "Invalid MP3 frame size ($frameSize)")
            }

            frameCount++
            offset += frameSize
        }

        // Returning null lets the stream through as an unknown format instead of rejecting it.
        return if (frameCount >= MIN_VALID_FRAMES) ValidationResult(true, format = "mp3")
        else null
    }

    private fun findMp3Sync(bytes: ByteArray, startPos: Int): Int? {
        var i = startPos
        while (i < bytes.size - 1) {
            val b0 = bytes[i].toInt() and 0xFF
            val b1 = bytes[i + 1].toInt() and 0xFF
            if (b0 == 0xFF && (b1 and 0xE0) == 0xE0) {
                return i
            }
            i++
        }
        return null
    }
}
