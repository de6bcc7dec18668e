/*
 * Waits 200 milliseconds, then marks the player fragment's recent channels as ready.
 */
package unnamed

import kotlinx.coroutines.delay
import mel.tvplayer.tv.player.ui.PlayerFragment

class RecentChannelsLoadedCoroutine(
    private val fragment: PlayerFragment
) {

    suspend fun update() {
        delay(200)
        fragment.recentChannelsReady = true
    }

}
