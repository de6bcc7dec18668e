/*
 * Loads the full channel for a search result on the IO dispatcher, then passes it with the turnOn
 * flag to the search fragment.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import mel.tvplayer.tv.search.ui.SearchFragment

class TurnOnChannelCoroutine(
    private val fragment: SearchFragment,
    private val searchItem: SearchItem,
    private val channel: ChannelItem?,
    private val turnOn: Boolean
) {
    suspend fun update(scope: CoroutineScope) {
        val fullChannel = withContext(Dispatchers.IO) {
            loadChannel(searchItem.id)
        }
        // This step is skipped if the scope has stopped or loading returned null, and a non-null
        // channel selects the four-argument overload.
        if (scope.isActive && fullChannel != null) {
            if (channel == null) {
                SearchFragment.applyChannel(fragment, fullChannel, turnOn)
            } else {
                SearchFragment.applyChannel(fragment, fullChannel, channel, turnOn)
            }
        }
    }
}
