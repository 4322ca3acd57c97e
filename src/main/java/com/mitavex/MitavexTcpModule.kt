package com.mitavex

import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.concurrent.withLock

/**
 * Raw TCP bridge: connect (optionally with TLS) / write / startTls / close,
 * with payloads passed as base64 and results emitted as onTcpData,
 * onTcpError and onTcpClose events.
 *
 * Hostname verification is always enforced on TLS handshakes (default
 * SSLSocketFactory plus the "HTTPS" endpoint identification algorithm).
 *
 * Reads are blocking, one pool task per connection pulling from the socket's
 * InputStream in waits of at most READ_POLL_MS, so that startTls can take the
 * stream over between two reads. Writes come in over Promises and are
 * serialized on the connection's OutputStream.
 */
class MitavexTcpModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_POLL_MS = 250
  }

  private data class Connection(
    val id: String,
    @Volatile var host: String,
    @Volatile var port: Int,
    @Volatile var socket: Socket,
    @Volatile var input: BufferedInputStream,
    @Volatile var output: BufferedOutputStream,
    val closed: AtomicBoolean = AtomicBoolean(false),
    // Held by each read, and by startTls while it handshakes, so the two never read at once.
    val readLock: ReentrantLock = ReentrantLock(true),
    @Volatile var readFuture: Future<*>? = null
  )

  private val connections = ConcurrentHashMap<String, Connection>()
  private val ioExecutor: ExecutorService = Executors.newCachedThreadPool()

  override fun getName(): String = "MitavexTcpModule"

  private fun enforceHostnameVerification(ssl: SSLSocket) {
    val params = ssl.getSSLParameters()
    params.setEndpointIdentificationAlgorithm("HTTPS")
    ssl.setSSLParameters(params)
  }

  @ReactMethod
  fun connect(id: String, host: String, port: Int, secure: Boolean, promise: Promise) {
    ioExecutor.execute {
      try {
        // Any earlier connection under this id is torn down first without an onTcpClose event, so
        // a reconnect can reuse the id silently.
        closeInternal(id, emitClose = false)
        val socket: Socket = if (secure) {
          val ssl = SSLSocketFactory.getDefault().createSocket(host, port) as SSLSocket
          enforceHostnameVerification(ssl)
          // The handshake runs here so that certificate or hostname failures reject the connect
          // promise and are not first seen on a later read or write.
          ssl.startHandshake()
          ssl
        } else {
          Socket().apply {
            // Only the plain path gets the 15 s connect timeout.
            connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
          }
        }
        // These options are set after connecting, so they apply to plain and TLS sockets alike.
        socket.tcpNoDelay = true
        socket.keepAlive = true
        socket.soTimeout = READ_POLL_MS
        val conn = Connection(
          id = id,
          host = host,
          port = port,
          socket = socket,
          input = BufferedInputStream(socket.getInputStream()),
          output = BufferedOutputStream(socket.getOutputStream())
        )
        // The connection is registered before its reader starts, so a closeInternal call from
        // readLoop always finds it.
        connections[id] = conn
        // Each open connection holds a pool thread for its whole life. The pool grows as needed,
        // so connect, write and startTls tasks never wait behind the readers.
        conn.readFuture = ioExecutor.submit { readLoop(conn) }
        promise.resolve(null)
      } catch (t: Throwable) {
        emitError(id, "connect failed: ${t.message ?: t.javaClass.simpleName}")
        promise.reject("E_CONNECT", t)
      }
    }
  }

  @ReactMethod
  fun write(id: String, dataBase64: String, promise: Promise) {
    ioExecutor.execute {
      val connection = connections[id]
      if (connection == null || connection.closed.get()) {
        promise.reject("E_WRITE", "connection not open")
        return@execute
      }
      try {
        // A malformed payload throws here. It is caught below and reported as a write failure.
        val bytes = Base64.decode(dataBase64, Base64.DEFAULT)
        // Locking the stream object keeps concurrent write tasks from interleaving bytes between
        // write and flush.
        synchronized(connection.output) {
          connection.output.write(bytes)
          connection.output.flush()
        }
        promise.resolve(null)
      } catch (t: Throwable) {
        emitError(id, "write failed: ${t.message ?: t.javaClass.simpleName}")
        promise.reject("E_WRITE", t)
      }
    }
  }

  @ReactMethod
  fun startTls(id: String, host: String, promise: Promise) {
    ioExecutor.execute {
      val connection = connections[id]
      if (connection == null || connection.closed.get()) {
        promise.reject("E_STARTTLS", "connection not open")
        return@execute
      }
      connection.readLock.lock()
      try {
        // The handshake waits for the server as long as it takes; reads poll again afterwards.
        connection.socket.soTimeout = 0
        val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
        // A blank host falls back to the host given to connect.
        val tlsHost = if (host.isNotBlank()) host else connection.host
        val ssl = factory.createSocket(
          connection.socket,
          tlsHost,
          connection.port,
          true
        ) as SSLSocket
        // The TLS layer is created with autoClose true, so closing it in closeInternal also closes
        // the plain socket underneath.
        enforceHostnameVerification(ssl)
        ssl.startHandshake()
        ssl.soTimeout = READ_POLL_MS
        // Later reads and writes go through the TLS socket's streams.
        connection.socket = ssl
        connection.input = BufferedInputStream(ssl.getInputStream())
        connection.output = BufferedOutputStream(ssl.getOutputStream())
        connection.host = tlsHost
        promise.resolve(null)
      } catch (t: Throwable) {
        emitError(id, "startTls failed: ${t.message ?: t.javaClass.simpleName}")
        promise.reject("E_STARTTLS", t)
      } finally {
        connection.readLock.unlock()
      }
    }
  }

  @ReactMethod
  fun close(id: String) {
    ioExecutor.execute { closeInternal(id, emitClose = true) }
  }

  private fun readLoop(conn: Connection) {
    val buffer = ByteArray(16 * 1024)
    try {
      // Closing the socket makes a blocked read throw, which ends this loop.
      while (!conn.closed.get()) {
        // The input field is read on every pass, so a stream replaced by startTls is used from the
        // next read.
        val read = try {
          conn.readLock.withLock { conn.input.read(buffer) }
        } catch (_: SocketTimeoutException) {
          continue
        }
        if (read <= 0) break
        // The buffer is reused by the next read, so only the bytes read are copied out. A 5-byte
        // read emits exactly 5 bytes.
        val chunk = buffer.copyOfRange(0, read)
        emitData(conn.id, Base64.encodeToString(chunk, Base64.NO_WRAP))
      }
    } catch (t: Throwable) {
      // After closeInternal has set the flag, a read exception is the expected result of the
      // close, so no error event is sent.
      if (!conn.closed.get()) {
        emitError(conn.id, "read failed: ${t.message ?: t.javaClass.simpleName}")
      }
    } finally {
      // Only this reader's own connection is closed: a reconnect may already hold the id.
      closeInternal(conn.id, emitClose = true, owner = conn)
    }
  }

  private fun closeInternal(id: String, emitClose: Boolean, owner: Connection? = null) {
    val connection = (
      if (owner == null) connections.remove(id) else owner.takeIf { connections.remove(id, it) }
    ) ?: return
    // Remove plus compareAndSet lets exactly one caller close the socket and emit onTcpClose.
    if (!connection.closed.compareAndSet(false, true)) return
    try {
      connection.socket.close()
    } catch (_: Throwable) {
    }
    if (emitClose) emitClose(id)
  }

  private fun emitData(id: String, data: String) {
    val payload = Arguments.createMap().apply {
      putString("id", id)
      putString("data", data)
    }
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("onTcpData", payload)
  }

  private fun emitError(id: String, error: String) {
    val payload = Arguments.createMap().apply {
      putString("id", id)
      putString("error", error)
    }
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("onTcpError", payload)
  }

  private fun emitClose(id: String) {
    val payload = Arguments.createMap().apply { putString("id", id) }
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("onTcpClose", payload)
  }

  override fun invalidate() {
    super.invalidate()
    // Iterating over a snapshot avoids walking the map while closeInternal removes entries.
    for (id in connections.keys.toList()) {
      closeInternal(id, emitClose = false)
    }
    // shutdownNow interrupts running tasks, including readers still blocked on sockets.
    ioExecutor.shutdownNow()
  }
}
