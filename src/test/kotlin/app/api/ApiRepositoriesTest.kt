/*
 * Exercises the repositories against the server whose address is in xboxdvr.api.url. The tests
 * check the served data, how failed bodies, HTTP error statuses and an unreachable server turn
 * into ErrorResponse, and the download progress reports. They show that the gamer and friends
 * repositories pass on the server's code and message, while screenshots and clips give the default
 * ServiceError.
 */
package app.api

import app.achievements.AchievementsRepository
import app.api.progress.ProgressListener
import app.elrivio.ClipsRepository
import app.friends.api.FriendsRepository
import app.gamer.api.GamerRepository
import app.screenshot.api.ScreenshotRepository
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import uk.velvavan.XboxDVR.AppTestBase
import uk.velvavan.XboxDVR.stubserver.StubApiServer
import java.io.File
import java.net.ServerSocket

class ApiRepositoriesTest : AppTestBase() {

    private val apiUrl get() = System.getProperty("xboxdvr.api.url")

    @Test
    fun successfulCallsReturnTheServedData() {
        // blockingFirst waits for the first emission, and the cast throws if an ErrorResponse
        // arrives instead, which fails the test.
        val gamer = GamerRepository.getGamerForGamertag("Velvet Fox").blockingFirst() as SuccessResponse
        assertEquals("2533274900000001", gamer.data.gamer?.xuid)
        val friends = FriendsRepository.getFriendsForXUID("2533274900000001").blockingFirst() as SuccessResponse
        assertEquals(4, friends.data.friends?.size)
        // Clips and achievements results are read with blockingGet rather than blockingFirst.
        val clips = ClipsRepository.getGameClipsForGamertag("Velvet Fox").blockingGet() as SuccessResponse
        assertEquals(listOf("v-1001", "v-1002", "v-1003"), clips.data.videos?.map { it.vid })
        val refreshed = ScreenshotRepository.getRefreshedScreenshot("Velvet Fox", "s-1002", "scid-1003").blockingFirst()
        assertEquals("${apiUrl}media/s-1002.png", (refreshed as SuccessResponse).data.source)
        val firstPage = AchievementsRepository.getGamesListForXuid("2533274900000001").blockingGet() as SuccessResponse
        val lastPage = AchievementsRepository.getNextGamesForXUID("2533274900000001", "24").blockingGet() as SuccessResponse
        // The first page hands back token 12, and the page asked for with token 24 holds one title
        // and no token, which marks the last page.
        assertEquals("12", firstPage.data.pagingInfo?.continuationToken)
        assertEquals(listOf("Zephyr Heights"), lastPage.data.titles?.map { it.name })
        assertEquals(null, lastPage.data.pagingInfo?.continuationToken)
    }

    @Test
    fun failedBodyPassesItsErrorTextOnlyWhereTheCodeDoes() {
        // For gamer and friends, the failing body's code and message come through unchanged.
        assertEquals(ErrorResponse<Any>(ServiceError("0", "No gamer found with the gamertag Nobody Here")),
                GamerRepository.getGamerForGamertag("Nobody Here").blockingFirst())
        assertEquals(ErrorResponse<Any>(ServiceError("0", "2533274900000007 keeps this private")),
                FriendsRepository.getFriendsForXUID("2533274900000007").blockingFirst())
        // For screenshots, a failing body ends in the default ServiceError, so its text is not
        // passed on.
        assertEquals(ErrorResponse<Any>(ServiceError()), ScreenshotRepository.getScreenshotsForGamertag("Shy Moth").blockingFirst())
    }

    @Test
    fun httpErrorStatusAndUnreachableServerGiveErrorResponses() {
        // An HTTP error status, for an unknown gamertag or an unknown clip id, ends in the default
        // ServiceError.
        assertEquals(ErrorResponse<Any>(ServiceError()), ClipsRepository.getGameClipsForGamertag("Nobody Here").blockingGet())
        assertEquals(ErrorResponse<Any>(ServiceError()),
                ClipsRepository.getRefreshedGameClip("Velvet Fox", "v-9999", "scid-1001").blockingGet())
        val server = apiUrl
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so connections to it are refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        // The property is global to the JVM, so the finally block must restore it for the tests
        // that follow.
        System.setProperty("xboxdvr.api.url", "http://127.0.0.1:$closedPort/")
        try {
            assertEquals(ErrorResponse<Any>(ServiceError()), GamerRepository.getGamerForGamertag("Velvet Fox").blockingFirst())
            assertEquals(ErrorResponse<Any>(ServiceError()), AchievementsRepository.getGamesListForXuid("1").blockingGet())
        } finally {
            System.setProperty("xboxdvr.api.url", server)
        }
    }

    @Test
    fun downloadWritesTheServedBytesAndReportsProgressToTheEnd() {
        val file = File.createTempFile("clip", ".mp4")
        // Every progress update is collected so the last one and their order can be checked.
        val updates = mutableListOf<Triple<Long, Long, Boolean>>()
        val listener = object : ProgressListener {
            override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {
                updates += Triple(bytesRead, contentLength, done)
            }
        }
        val result = ClipsRepository.getGameClipWithURL("${apiUrl}media/v-1001.mp4", file, listener).blockingGet()
        assertEquals(SuccessResponse(file.absolutePath), result)
        assertArrayEquals(StubApiServer.mediaBytes("v-1001.mp4", 6000), file.readBytes())
        // The final update reports all 6000 bytes of 6000 with done true.
        assertEquals(Triple(6000L, 6000L, true), updates.last())
        // Across consecutive updates the running total never decreases.
        assertTrue(updates.zipWithNext().all { (a, b) -> a.first <= b.first })
        // The same file and listener are reused; a missing media file gives the default
        // ServiceError.
        val missing = ScreenshotRepository.getScreenshotWithURL("${apiUrl}media/nothing.bin", file, listener).blockingFirst()
        assertEquals(ErrorResponse<Any>(ServiceError()), missing)
    }
}
