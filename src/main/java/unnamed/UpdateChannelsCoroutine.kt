/*
 * Suspends while the player channels list fragment reloads its channels.
 */
package unnamed

import mel.tvplayer.tv.player.ui.channels.PlayerChannelsListFragment

class UpdateChannelsCoroutine(
    private val fragment: PlayerChannelsListFragment
) {
    suspend fun update() {
        fragment.loadChannels()
    }
}
