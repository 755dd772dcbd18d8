// Stand-in for the API server the app talks to, which cannot be had here. It answers every endpoint
// that the app's services declare, computed from the request over a data file (the system property
// `xboxdvr.stub.data`, by default stubs/data/api-data.json), and serves the bytes behind each media
// URL it hands out. It listens on a free port of 127.0.0.1 and points the app at itself.
package uk.velvavan.XboxDVR.stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Random
import javax.imageio.ImageIO

/**
 * Serves a JSON API from an in-memory data file over the JDK's HttpServer, with one handler that
 * splits the request path into segments and dispatches to a method per endpoint. Every endpoint
 * method builds a JsonObject through success() or failure() and writes it with json() and send().
 * The port is bound at construction, and the data text has {base} replaced by the resulting URL,
 * so media links inside it point back here. Requests are only served, and the app's URL property
 * only set, once start() has run.
 */
class StubApiServer(dataFile: File) {

    /**
     * Port 0 lets the system choose a free port, and the socket is bound here, so
     * server.address.port is already known before start().
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}"
    /**
     * This must stay below baseUrl, which it reads. The replacement is plain text over the whole
     * file, so "{base}" is swapped anywhere it appears.
     */
    private val data: JsonObject = JsonParser.parseString(dataFile.readText().replace("{base}", baseUrl)).asJsonObject
    /**
     * serializeNulls keeps JsonNull values, such as a last page's continuationToken, in the output
     * instead of dropping them.
     */
    private val gson = GsonBuilder().serializeNulls().create()

    init {
        // Any exception from routing becomes a 500 with its message, and the exchange is closed in
        // every case.
        server.createContext("/") { exchange ->
            try {
                route(exchange)
            } catch (e: Exception) {
                send(exchange, 500, "text/plain", (e.message ?: e.toString()).toByteArray())
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): StubApiServer = apply {
        server.start()
        // The trailing slash is added so the property ends in "/".
        System.setProperty("xboxdvr.api.url", "$baseUrl/")
    }

    /**
     * A delay of 0 closes at once, without waiting for open exchanges.
     */
    fun stop() = server.stop(0)

    private fun route(exchange: HttpExchange) {
        // "/api/friends/new/xuid/42/" trims to "api/friends/new/xuid/42" and splits into 5
        // segments; an empty path gives [""], which reaches the 404 branch.
        val path = exchange.requestURI.path.trim('/').split("/")
        // Pairs without "=" are dropped, values are not URL-decoded, and a repeated key keeps its
        // last value.
        val query = exchange.requestURI.query.orEmpty().split("&").filter { it.contains("=") }
                .associate { it.substringBefore("=") to it.substringAfter("=") }
        when {
            path.size == 5 && path.take(4) == listOf("v1", "api", "profile", "gamertag") -> profile(exchange, path[4])
            path.size == 5 && path.take(4) == listOf("api", "friends", "new", "xuid") -> friends(exchange, path[4])
            // A missing or non-numeric continuationToken starts at item 0.
            path.size == 4 && path.take(3) == listOf("api", "achievements", "xuid") ->
                titles(exchange, path[3], query["continuationToken"]?.toIntOrNull() ?: 0)
            // For example, /api/achievements/xuid/42/title/7 gives xuid "42" and titleId "7".
            path.size == 6 && path.take(3) == listOf("api", "achievements", "xuid") && path[4] == "title" ->
                achievements(exchange, path[3], path[5])
            path.size == 3 && path[0] == "gamer" && path[2] == "videos.json" -> mediaList(exchange, path[1], "videos")
            path.size == 3 && path[0] == "gamer" && path[2] == "screenshots.json" -> mediaList(exchange, path[1], "screenshots")
            path.size == 5 && path[0] == "gamer" && path[4].endsWith(".json") ->
                refreshed(exchange, path[1], path[2], path[3], path[4].removeSuffix(".json"))
            path.size == 2 && path[0] == "media" -> media(exchange, path[1])
            else -> json(exchange, 404, failure("No endpoint for /${path.joinToString("/")}"))
        }
    }

    private fun profileOf(predicate: (JsonObject) -> Boolean): JsonObject? = data.getAsJsonArray("profiles")
            .map { it.asJsonObject }.firstOrNull { predicate(it.getAsJsonObject("gamer")) }

    /**
     * Gamertags match ignoring case, while xuids must match exactly.
     */
    private fun byGamertag(gamertag: String) =
            profileOf { it["Gamertag"].asString.equals(gamertag, ignoreCase = true) }

    private fun byXuid(xuid: String) = profileOf { it["xuid"].asString == xuid }

    private fun profile(exchange: HttpExchange, gamertag: String) {
        val profile = byGamertag(gamertag)
        if (profile == null) {
            // An unknown gamertag here answers 200 with success=false, unlike forGamer's 404.
            json(exchange, 200, failure("No gamer found with the gamertag $gamertag"))
        } else {
            json(exchange, 200, success("gamer", profile["gamer"]))
        }
    }

    /**
     * An unknown gamer answers 404; a private one answers success=false; a known one its list,
     * empty when the data file holds none.
     */
    private fun forGamer(exchange: HttpExchange, profile: JsonObject?, name: String, answer: () -> JsonObject) = when {
        profile == null -> json(exchange, 404, failure("No gamer found for $name"))
        // A profile without a "private" field counts as public.
        profile["private"]?.asBoolean == true -> json(exchange, 200, failure("$name keeps this private"))
        else -> json(exchange, 200, answer())
    }

    private fun entries(section: String, key: String): JsonArray {
        val group = data.getAsJsonObject(section)
        // Keys in the section match ignoring case; an absent key gives an empty array, but an
        // absent section makes getAsJsonObject return null and the call throw, giving a 500.
        val entry = group.entrySet().firstOrNull { it.key.equals(key, ignoreCase = true) }
        return entry?.value?.asJsonArray ?: JsonArray()
    }

    private fun friends(exchange: HttpExchange, xuid: String) = forGamer(exchange, byXuid(xuid), xuid) {
        success("friends", entries("friends", xuid))
    }

    private fun titles(exchange: HttpExchange, xuid: String, from: Int) = forGamer(exchange, byXuid(xuid), xuid) {
        val all = entries("titles", xuid)
        val pageSize = data["pageSize"].asInt
        val page = JsonArray()
        // With 45 titles and pageSize 20, from=20 returns items 20 to 39 and next=40 < 45 gives
        // token "40"; from=40 returns 5 items and next=60 gives JSON null.
        all.drop(from).take(pageSize).forEach { page.add(it) }
        val next = from + pageSize
        success("titles", page).apply {
            add("pagingInfo", JsonObject().apply {
                // The token is sent as a string, which titles() parses back with toIntOrNull.
                add("continuationToken", if (next < all.size()) gson.toJsonTree(next.toString()) else JsonNull.INSTANCE)
            })
        }
    }

    private fun achievements(exchange: HttpExchange, xuid: String, titleId: String) =
            forGamer(exchange, byXuid(xuid), xuid) {
                // Here the xuid key is looked up exactly; a missing xuid or title gives an empty
                // array.
                val byTitle = data.getAsJsonObject("achievements").getAsJsonObject(xuid)
                success("achievements", byTitle?.getAsJsonArray(titleId) ?: JsonArray())
            }

    private fun mediaList(exchange: HttpExchange, gamertag: String, section: String) =
            forGamer(exchange, byGamertag(gamertag), gamertag) { success(section, entries(section, gamertag)) }

    private fun refreshed(exchange: HttpExchange, gamertag: String, type: String, id: String, scid: String) {
        // An unknown type returns from refreshed() before any lookup.
        val (section, idKey, field) = when (type) {
            "video" -> Triple("videos", "vid", "video")
            "screenshot" -> Triple("screenshots", "sid", "screenshot")
            else -> return json(exchange, 404, failure("Unknown media type $type"))
        }
        // An item must match both its id field and its scid.
        val item = entries(section, gamertag).map { it.asJsonObject }
                .firstOrNull { it[idKey].asString == id && it["scid"].asString == scid }
        if (item == null) {
            // This body carries its message under "errors", not the "error" key that failure()
            // uses.
            json(exchange, 404, JsonObject().apply {
                addProperty("success", false)
                addProperty("errors", "No $type $id for $gamertag")
            })
        } else {
            json(exchange, 200, success(field, item))
        }
    }

    /**
     * Images are drawn from their name (one solid colour); other media are bytes seeded by their
     * name, as long as the data file says.
     */
    private fun media(exchange: HttpExchange, name: String) {
        // The suffix check is case-sensitive, and a ".jpg" name is still encoded and sent as PNG.
        if (name.endsWith(".png") || name.endsWith(".jpg")) {
            val image = BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB)
            // The low 24 bits of the name's hash give the RGB colour, so one name always draws the
            // same colour.
            val colour = name.hashCode() and 0xFFFFFF
            for (x in 0 until image.width) for (y in 0 until image.height) image.setRGB(x, y, colour)
            val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
            return send(exchange, 200, "image/png", bytes)
        }
        // A name missing from the "media" object answers 404 before any bytes are made.
        val size = data.getAsJsonObject("media")[name]?.asInt
                ?: return json(exchange, 404, failure("No media $name"))
        send(exchange, 200, "video/mp4", mediaBytes(name, size))
    }

    private fun success(field: String, value: JsonElement?) = JsonObject().apply {
        addProperty("success", true)
        // A null value is written as JSON null, so the field is always present.
        add(field, value ?: JsonNull.INSTANCE)
    }

    private fun failure(message: String) = JsonObject().apply {
        addProperty("success", false)
        addProperty("error", message)
    }

    private fun json(exchange: HttpExchange, status: Int, body: JsonObject) =
            send(exchange, status, "application/json", gson.toJson(body).toByteArray())

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        // HttpServer takes length 0 to mean a chunked body, so an empty array is sent chunked
        // rather than with a fixed length.
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        /**
         * java.util.Random seeded with the name's hash yields the same bytes for the same name and
         * size on every call.
         */
        fun mediaBytes(name: String, size: Int) = ByteArray(size).also { Random(name.hashCode().toLong()).nextBytes(it) }

        /**
         * Without the system property, the path is resolved against the working directory.
         */
        fun start() = StubApiServer(File(System.getProperty("xboxdvr.stub.data", "stubs/data/api-data.json"))).start()
    }
}
