/*
 * After a 100 millisecond delay, has the sources fragment show the given source id as a string.
 */
package unnamed

import kotlinx.coroutines.delay
import mel.tvplayer.tv.settings.ui.tvguide.TvGuideSourcesFragment

class UpdateSourcesDelayCoroutine(
    private val fragment: TvGuideSourcesFragment,
    private val sourceId: Long,

) {
    suspend fun update() {
        delay(100)
        fragment.showSource(sourceId.toString())
    }

}
