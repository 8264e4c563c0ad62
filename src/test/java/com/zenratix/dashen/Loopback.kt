package com.zenratix.dashen

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * A file server on loopback: serves each path's (type, bytes), byte ranges too, writing 16 KB at a
 * time with [chunkDelayMs] between; [ranges] lists the Range header of every request (null: none).
 */
class FileServer(private val files: Map<String, Pair<String, ByteArray>>, private val chunkDelayMs: Long = 0) :
  AutoCloseable {
  val ranges = CopyOnWriteArrayList<String?>()
  private val server =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
      executor = Executors.newCachedThreadPool()
      createContext("/") { ex ->
        try {
          val (type, body) = files[ex.requestURI.path] ?: return@createContext ex.sendResponseHeaders(404, -1)
          val range = ex.requestHeaders.getFirst("Range").also { ranges += it }
          // "bytes=a-b", or "bytes=a-": from a to the end
          val (from, to) = range?.removePrefix("bytes=")?.split("-")?.map { it.toIntOrNull() ?: (body.size - 1) } ?: listOf(0, body.size - 1)
          ex.responseHeaders.add("Content-Type", type)
          ex.responseHeaders.add("Accept-Ranges", "bytes")
          if (range != null) ex.responseHeaders.add("Content-Range", "bytes $from-$to/${body.size}")
          ex.sendResponseHeaders(if (range != null) 206 else 200, (to - from + 1).toLong())
          for (at in from..to step 16384) {
            ex.responseBody.write(body, at, minOf(16384, to + 1 - at))
            ex.responseBody.flush()
            Thread.sleep(chunkDelayMs)
          }
        } catch (e: IOException) {
          // the client closed the connection (a pause, a stop, or a length probe)
        } finally {
          ex.close()
        }
      }
      start()
    }

  fun url(path: String) = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}$path"

  override fun close() = server.stop(0)
}
