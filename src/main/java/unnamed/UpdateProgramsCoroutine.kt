/*
 * Suspends while the player programs fragment reloads its programs.
 */
package unnamed

import mel.tvplayer.tv.player.ui.channels.PlayerProgramsFragment

class UpdateProgramsCoroutine(
    private val fragment: PlayerProgramsFragment
) {
    suspend fun update() {
        fragment.loadPrograms()
    }
}
