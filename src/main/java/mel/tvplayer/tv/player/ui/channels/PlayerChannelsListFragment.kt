/*
 * Lists every channel name in id order in a plain ListView. onViewCreated only launches an
 * UpdateChannelsCoroutine on the view's lifecycle scope. loadChannels is the suspend function that
 * runs the query on the IO dispatcher and then sets the adapter back on the calling context.
 */
package mel.tvplayer.tv.player.ui.channels

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.mmedia.tivimate.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.UpdateChannelsCoroutine
import unnamed.query

/** All channels, beside the player. */
class PlayerChannelsListFragment : Fragment(R.layout.fragment_list) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewLifecycleOwner.lifecycleScope.launch { UpdateChannelsCoroutine(this@PlayerChannelsListFragment).update() }
    }

    suspend fun loadChannels() {
        val names = withContext(Dispatchers.IO) { query("SELECT name FROM channels ORDER BY id") { it.getString(0) } }
        requireView().findViewById<ListView>(R.id.list).adapter =
            ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, names)
    }
}
