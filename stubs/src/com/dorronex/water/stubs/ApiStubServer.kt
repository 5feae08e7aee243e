// Stand-in for the water utility's API server (not the real server), used by tests and the start
// command: the HTTP server, its test controls and main().
package com.dorronex.water.stubs

import com.dorronex.water.data.api.AndroidVersionInfo
import com.dorronex.water.data.api.ApiErrorBody
import com.dorronex.water.data.api.EventDto
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.encodeToString

/** The seed file: system property `water.stub.seed`, else `stubs/seed.json` under the working directory. */
fun defaultSeed(): File = File(System.getProperty("water.stub.seed") ?: "stubs/seed.json")

/**
 * A small working stand-in for the utility's API: serves every endpoint of the app's `WaterApi`
 * under `/api/` plus the tariff PDF at `/dl/water-charges.pdf`, keeping its state in memory as
 * loaded from [seedPath]. Every method is thread-safe.
 */
class ApiStubServer(private val seedPath: File = defaultSeed()) {
    private val lock = Any()
    private val lines = mutableListOf<String>()
    private var state = StubState(loadSeed(seedPath), ::emit)
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Every log line so far (requests and emailed codes), oldest first, without the prefix. */
    val log: List<String> get() = synchronized(lock) { lines.toList() }

    /** Binds to the loopback address on [port] (0 picks a free one) and returns the bound port. */
    fun start(port: Int = 0): Int = synchronized(lock) {
        check(server == null) { "Already started" }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "water-stub").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { serve(it) }
        s.start()
        server = s
        s.address.port
    }

    /** Stops serving; the state stays, so [start] may be called again. */
    fun stop() {
        val (s, p) = synchronized(lock) { (server to pool).also { server = null; pool = null } }
        s?.stop(0)
        p?.shutdownNow()
    }

    /** The most recent code emailed to [email], whatever its purpose, or null. */
    fun lastCode(email: String): String? = synchronized(lock) { state.lastCodes[email.trim().lowercase()] }

    /** The push tokens registered now. */
    fun pushTokens(): Set<String> = synchronized(lock) { state.pushTokens.keys.toSet() }

    /** Usage events received so far, oldest first. */
    fun events(): List<EventDto> = synchronized(lock) { state.events.toList() }

    /** Forgets every session and pending sign-in, so the next authenticated call gets 401. */
    fun revokeSessions(): Unit = synchronized(lock) { state.sessions.clear(); state.pending.clear() }

    /** Publishes [info] as the newest app version, until the next [reset]. */
    fun publishVersion(info: AndroidVersionInfo): Unit = synchronized(lock) { state.version = info }

    /** Reloads everything from the seed (sessions, codes, tokens and events too); the log stays. */
    fun reset(): Unit = synchronized(lock) { state = StubState(loadSeed(seedPath), ::emit) }

    private fun emit(line: String) {
        synchronized(lock) { lines += line }
        println("[water-stub] $line")
    }

    private fun serve(ex: HttpExchange) = ex.use {
        val reply = try {
            val req = Req(
                method = ex.requestMethod.uppercase(),
                path = ex.requestURI.path,
                query = parsePairs(ex.requestURI.rawQuery, "&") { URLDecoder.decode(it, Charsets.UTF_8) },
                body = ex.requestBody.readBytes().toString(Charsets.UTF_8),
                cookies = parsePairs(ex.requestHeaders["Cookie"]?.joinToString(";"), ";") { it },
            )
            synchronized(lock) { state.handle(req) }
        } catch (e: ApiError) {
            Reply(e.status, stubJson.encodeToString(ApiErrorBody(e.message)).toByteArray())
        } catch (e: Exception) {
            Reply(500, stubJson.encodeToString(ApiErrorBody("Server error: $e")).toByteArray())
        }
        emit("${ex.requestMethod} ${ex.requestURI} -> ${reply.status}")
        reply.cookies.forEach { ex.responseHeaders.add("Set-Cookie", it) }
        ex.responseHeaders["Content-Type"] = reply.type
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.write(reply.body)
    }

    private fun parsePairs(raw: String?, sep: String, decode: (String) -> String): Map<String, String> =
        raw.orEmpty().split(sep).map { it.trim() }.filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('=')
            decode(k) to decode(it.substringAfter('=', ""))
        }
}

/** A parsed request, handed to [StubState.handle]. */
internal class Req(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val body: String,
    val cookies: Map<String, String>,
)

/** A response: status, body bytes, content type and Set-Cookie values. */
internal class Reply(
    val status: Int,
    val body: ByteArray,
    val type: String = "application/json; charset=utf-8",
    val cookies: List<String> = emptyList(),
)

/** Ends a request with [status] and `{"error": message}`. */
internal class ApiError(val status: Int, override val message: String) : RuntimeException(message)

/**
 * Starts the server on the port in system property `water.stub.port` (default 8787; a first
 * argument overrides it) with [defaultSeed], and prints the base URL; it runs until stopped.
 */
fun main(args: Array<String>) {
    val wanted = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("water.stub.port")?.toIntOrNull() ?: 8787
    val port = ApiStubServer().start(wanted)
    println("[water-stub] serving http://127.0.0.1:$port/api/ (tariff PDF: http://127.0.0.1:$port/dl/water-charges.pdf)")
}
