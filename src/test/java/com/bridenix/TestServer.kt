/*
 * Accepts connections on a system-chosen loopback port and serves each one on a daemon thread,
 * looking up the request path in a route table that tests fill through file, song and live. Each
 * route gets the request headers with lowercased names and the socket's output stream, and writes
 * the whole response itself; unknown paths get 404. Tests can add routes while requests are being
 * served because the table is concurrent. close makes accept throw, which ends the accept loop.
 */
package com.bridenix

import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/** A small HTTP server on 127.0.0.1 that serves fixed bodies and ICY live streams of MP3 frames. */
class TestServer : Closeable {
  /**
   * Port 0 lets the system pick a free port.
   */
  private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
  private val routes = ConcurrentHashMap<String, (Map<String, String>, OutputStream) -> Unit>()
  val url = "http://127.0.0.1:${socket.localPort}"

  init {
    thread(isDaemon = true) {
      while (true) {
        val client = try { socket.accept() } catch (e: IOException) { break }
        thread(isDaemon = true) { handle(client) }
      }
    }
  }

  private fun handle(client: Socket) = client.use {
    val reader = client.getInputStream().bufferedReader(Charsets.ISO_8859_1)
    // The request line reads "GET /path HTTP/1.1", and its second word is the path, including any
    // query. A connection closed before sending a request line is dropped.
    val path = reader.readLine()?.split(" ")?.getOrNull(1) ?: return
    // The headers run up to the blank line. Their names are lowercased, so routes find
    // "icy-metadata" whatever case the client used.
    val headers = generateSequence { reader.readLine()?.takeIf { it.isNotEmpty() } }
      .associate { it.substringBefore(":").lowercase() to it.substringAfter(":").trim() }
    val out = client.getOutputStream()
    try {
      val route = routes[path]
      if (route == null) out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
      else route(headers, out)
      out.flush()
    } catch (ignored: IOException) {
      // the client hung up, as the validator does after its sample
    }
  }

  fun file(path: String, type: String, body: ByteArray) {
    routes[path] = { _, out ->
      out.write("HTTP/1.1 200 OK\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
      out.write(body)
    }
  }

  /** Serves [frames] MP3 frames as an on-demand file; returns its URL. */
  fun song(frames: Int): String {
    // Every song shares /song.mp3, so a later call replaces the earlier one.
    file("/song.mp3", "audio/mpeg", mp3Frames(frames))
    return "$url/song.mp3"
  }

  /** A live stream without length; ICY StreamTitle blocks every [META_INT] bytes when the client asks. */
  fun live(path: String, title: String) {
    // HTTP/1.0 with no Content-Length, so the stream ends when the connection closes after 600
    // frames.
    routes[path] = { headers, out ->
      val icy = headers["icy-metadata"] == "1"
      out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n" + (if (icy) "icy-metaint: $META_INT\r\n" else "") + "\r\n").toByteArray())
      val audio = mp3Frames(600)
      val text = "StreamTitle='$title';".toByteArray()
      val block = ByteArray(1 + (text.size + 15) / 16 * 16).also { it[0] = ((it.size - 1) / 16).toByte(); text.copyInto(it, 1) }
      for (start in audio.indices step META_INT) {
        // Audio goes out in slices of META_INT bytes, each followed by the block if ICY was asked
        // for. The block is one length byte counting 16-byte units, then the zero-padded text:
        // "StreamTitle='Artist - Title';" is 29 bytes and rounds up to 32, so the length byte is 2
        // and the block is 33 bytes. 600 frames make 250200 bytes, which is 31 slices, the last
        // one 4440 bytes.
        out.write(audio, start, minOf(META_INT, audio.size - start))
        if (icy) out.write(block)
      }
    }
  }

  override fun close() = socket.close()

  companion object {
    const val META_INT = 8192

    /** MPEG-1 Layer III frames, 128 kbit/s at 44100 Hz: 417 bytes each, silent. */
    fun mp3Frames(count: Int) = ByteArray(count * 417).also {
      // Only the first three header bytes of each frame are set, and the rest stays zero. Frame i
      // starts at i*417, so the third frame starts at 834.
      for (i in 0 until count) {
        it[i * 417] = 0xFF.toByte(); it[i * 417 + 1] = 0xFB.toByte(); it[i * 417 + 2] = 0x90.toByte()
      }
    }
  }
}
