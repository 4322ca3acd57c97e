/*
 * Runs the TCP module against real loopback servers, covering plain connections, TLS with hostname
 * checking and an in-place STARTTLS upgrade. Data crosses the bridge as Base64 in both directions.
 * Incoming bytes, closes and errors arrive from background threads as onTcpData, onTcpClose and
 * onTcpError events, so assertions on events poll with eventually. The TLS tests rely on
 * localhostTls having made itself the JVM default SSL context before any secure socket opens.
 */
package com.mitavex

import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TcpModuleTest {
  private val loopback = InetAddress.getByName("127.0.0.1")
  private val tcp get() = module<MitavexTcpModule>("MitavexTcpModule")

  /**
   * The module's write takes Base64 and its data events carry Base64, so both sides encode.
   */
  private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

  private fun connect(id: String, host: String, port: Int, secure: Boolean) =
    settle { tcp.connect(id, host, port, secure, it) }.code

  private fun write(id: String, data: String) = settle { tcp.write(id, data, it) }.code

  /**
   * readFully blocks until exactly count bytes arrive, so a short write hangs instead of passing.
   */
  private fun Socket.read(count: Int) = String(ByteArray(count).also { DataInputStream(getInputStream()).readFully(it) })

  /**
   * Polls every 10 ms and fails once 10 seconds pass without the condition holding.
   */
  private fun eventually(condition: () -> Boolean) {
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
    while (!condition()) {
      assertTrue("in time", System.nanoTime() < end)
      Thread.sleep(10)
    }
  }

  private fun received(id: String, text: String) = eventually { mapOf("id" to id, "data" to b64(text)) in jsEvents("onTcpData") }

  /** Accepts connections on a thread; TLS ones finish their handshake before they are handed on. */
  private fun accepting(server: ServerSocket) = LinkedBlockingQueue<Socket>().also { peers ->
    thread(isDaemon = true) {
      while (!server.isClosed) runCatching { server.accept().also { (it as? SSLSocket)?.startHandshake() } }.onSuccess(peers::put)
    }
  }

  @Test
  fun plainConnectionCarriesBytesAndReportsCloses() {
    launchMain()
    // Port 0 picks a free port; binding to loopback keeps the server local.
    ServerSocket(0, 5, loopback).use { server ->
      val peers = accepting(server)
      assertNull(connect("c1", "127.0.0.1", server.localPort, false))
      val peer = peers.take()
      assertNull(write("c1", b64("HELLO\r\n")))
      assertEquals("HELLO\r\n", peer.read(7))
      peer.getOutputStream().write("+OK\r\n".toByteArray())
      received("c1", "+OK\r\n")
      peer.close()
      // The peer closing its end produces exactly one close event, for c1.
      eventually { jsEvents("onTcpClose") == listOf(mapOf("id" to "c1")) }
      // Writes after a close reject, because the id is no longer open.
      assertEquals("E_WRITE", write("c1", b64("late")))
      assertNull(connect("c2", "127.0.0.1", server.localPort, false))
      tcp.close("c2")
      eventually { mapOf("id" to "c2") in jsEvents("onTcpClose") }
      // Closing from JS makes the server side read end of stream.
      assertEquals(-1, peers.take().getInputStream().read())
    }
  }

  @Test
  fun eightOpenConnectionsLeaveRoomForCommands() {
    launchMain()
    ServerSocket(0, 10, loopback).use { server ->
      val peers = accepting(server)
      // Eight sockets held open at once; the backlog of 10 lets all of them be accepted.
      for (n in 1..8) assertNull(connect("c$n", "127.0.0.1", server.localPort, false))
      // A write on the first connection still completes while all eight stay open.
      assertNull(write("c1", b64("PING\r\n")))
      assertEquals("PING\r\n", peers.take().read(6))
    }
  }

  @Test
  fun failedConnectAndWritesReject() {
    launchMain()
    // Binds and closes at once, leaving a port with nothing listening.
    val unused = ServerSocket(0, 1, loopback).use { it.localPort }
    assertEquals("E_CONNECT", connect("c1", "127.0.0.1", unused, false))
    // A failed connect also emits an error event carrying the id.
    assertEquals("c1", jsEvents("onTcpError").single()["id"])
    assertEquals("E_WRITE", write("nobody", b64("x")))
    ServerSocket(0, 5, loopback).use { server ->
      accepting(server)
      assertNull(connect("c2", "127.0.0.1", server.localPort, false))
      // Invalid Base64 rejects the write.
      assertEquals("E_WRITE", write("c2", "@@not base64@@"))
    }
  }

  @Test
  fun tlsConnectVerifiesHostnameAndCarriesData() {
    launchMain()
    localhostTls.serverSocketFactory.createServerSocket(0, 5, loopback).use { server ->
      val peers = accepting(server)
      // The certificate names localhost only, so connecting by IP fails hostname verification.
      assertEquals("E_CONNECT", connect("c0", "127.0.0.1", server.localPort, true))
      assertNull(connect("c1", "localhost", server.localPort, true))
      val peer = peers.take()
      assertNull(write("c1", b64("a1 LOGIN\r\n")))
      assertEquals("a1 LOGIN\r\n", peer.read(10))
      peer.getOutputStream().write("a1 OK\r\n".toByteArray())
      received("c1", "a1 OK\r\n")
    }
  }

  @Test
  fun startTlsUpgradesPlainConnection() {
    launchMain()
    val tls = localhostTls
    ServerSocket(0, 5, loopback).use { server ->
      val peers = accepting(server)
      assertNull(connect("c1", "localhost", server.localPort, false))
      val plain = peers.take()
      plain.getOutputStream().write("220 ready\r\n".toByteArray())
      received("c1", "220 ready\r\n")
      val secure = LinkedBlockingQueue<SSLSocket>()
      thread {
        // Wraps the accepted plain socket in a server-mode TLS socket that closes it along with
        // itself, then waits for the client's handshake.
        val upgraded = tls.socketFactory.createSocket(plain, null, plain.port, true) as SSLSocket
        upgraded.useClientMode = false
        upgraded.startHandshake()
        secure.put(upgraded)
      }
      // startTls upgrades c1 and verifies against localhost; the peer reads below then see the
      // decrypted data.
      assertNull(settle { tcp.startTls("c1", "localhost", it) }.code)
      val peer = secure.poll(10, TimeUnit.SECONDS)!!
      assertNull(write("c1", b64("a2 NOOP\r\n")))
      assertEquals("a2 NOOP\r\n", peer.read(9))
      peer.getOutputStream().write("a2 OK\r\n".toByteArray())
      received("c1", "a2 OK\r\n")
    }
  }

  companion object {
    /** A certificate for localhost, made with the JDK's keytool, that the JVM is made to trust. */
    val localhostTls: SSLContext by lazy {
      // A fresh temp path with the file removed, so keytool creates a new keystore there.
      val store = File.createTempFile("localhost", ".p12").apply { delete(); deleteOnExit() }
      val password = "changeit".toCharArray()
      // Runs the JDK's keytool to make an EC key pair for localhost, valid for two days.
      val keytool = ProcessBuilder(
        System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "localhost", "-keyalg", "EC",
        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
        "-keystore", store.path, "-storepass", String(password),
      ).inheritIO().start()
      // keytool must exit with 0, since the keystore is read from its output file.
      assertEquals(0, keytool.waitFor())
      val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password) } }
      SSLContext.getInstance("TLS").apply {
        // The same store supplies the server key and the trust anchors, so a client built on this
        // context trusts the server.
        init(
          KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers,
          TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers,
          null,
        )
        // Becoming the JVM default means sockets built from the default context trust this
        // certificate.
        SSLContext.setDefault(this)
      }
    }
  }
}
