/*
 * Serves each sample body under a chosen content type from a local server and compares
 * StreamValidator's verdict, detected format and error for it. The cases cover the content-type
 * check, HTML sniffing, a minimum length, frame-sync counting, and containers whose headers
 * outweigh stray sync bytes.
 */
package com.bridenix

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamValidatorTest {
  @Test
  fun rulesOnWhatTheServerReturns() {
    TestServer().use { server ->
      fun check(type: String, body: ByteArray, path: String = "/s") = server.file(path, type, body).let {
        StreamValidator.validate(server.url + path).let { listOf(it.isValid, it.format, it.error) }
      }
      // one ADTS frame of 100 bytes, then silence
      val adts = ByteArray(200).also { byteArrayOf(-1, -15, 0x50, -128, 0x0C, -97, -4).copyInto(it) }
      // A single valid frame is not enough, while the 20 MP3 frames below are.
      assertEquals(listOf(false, "adts", "Found ADTS sync but only 1 valid frame(s)"), check("audio/aac", adts))
      assertEquals(listOf(true, "mp3", null), check("audio/mpeg", TestServer.mp3Frames(20)))
      // containers whose bytes hold a chance ADTS sync pair, and a JPEG cover's FF E0 marker in an ID3 tag
      assertEquals(listOf(true, "ogg", null), check("audio/ogg", "OggS".toByteArray() + byteArrayOf(-1, -15, 0, 0, 0, 0, 0)))
      assertEquals(listOf(true, "flac", null), check("audio/flac", "fLaC....".toByteArray()))
      assertEquals(listOf(true, "id3-tagged", null), check("audio/mpeg", "ID3.....".toByteArray() + byteArrayOf(-1, -40, -1, -32, 0, 16)))
      assertEquals(listOf(true, "unknown", null), check("audio/mpeg", "........".toByteArray()))
      assertEquals(listOf(false, "unknown", "Server returned text/html, not audio"), check("text/html", ByteArray(0)))
      assertEquals(listOf(false, "unknown", "Server returned HTML instead of audio"),
        check("audio/mpeg", "\n <!doctype html><html>".toByteArray()))
      // Three bytes are too few for the validator to judge.
      assertEquals(listOf(false, "unknown", "Stream returned insufficient data (3 bytes)"), check("audio/mpeg", "abc".toByteArray()))
      // A .m3u8 path counts as a playlist whatever its body and content type.
      assertEquals(listOf(true, "playlist", null), check("application/octet-stream", ByteArray(0), "/list.m3u8"))
    }
  }
}
