/*
 * Builds the player screen from a ChannelItem passed in its arguments. It shows the channel name
 * and starts the VideoView on the channel url. On first creation it places the channel list and
 * that channel's programmes, keyed by its tvg id, in two child containers. It then launches a
 * RecentChannelsLoadedCoroutine tied to the view's lifecycle.
 */
package mel.tvplayer.tv.player.ui

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.mmedia.tivimate.R
import kotlinx.coroutines.launch
import mel.tvplayer.tv.player.ui.channels.PlayerChannelsListFragment
import mel.tvplayer.tv.player.ui.channels.PlayerProgramsFragment
import unnamed.ChannelItem
import unnamed.RecentChannelsLoadedCoroutine

/** Plays the given channel, beside the list of all channels and that channel's programmes. */
class PlayerFragment : Fragment(R.layout.fragment_player) {
    var recentChannelsReady = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        @Suppress("DEPRECATION")
        val channel = requireArguments().getSerializable(CHANNEL) as ChannelItem
        view.findViewById<TextView>(R.id.tvChannelName).text = channel.name
        view.findViewById<VideoView>(R.id.video).apply {
            setVideoURI(Uri.parse(channel.url))
            start()
        }
        // Child fragments are restored by the framework after recreation, so adding them again
        // would stack duplicates.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.channels, PlayerChannelsListFragment())
                .replace(R.id.programs, PlayerProgramsFragment.newInstance(channel.tvgId))
                .commit()
        }
        viewLifecycleOwner.lifecycleScope.launch { RecentChannelsLoadedCoroutine(this@PlayerFragment).update() }
    }

    companion object {
        private const val CHANNEL = "channel"

        /**
         * The channel travels as a Serializable in the arguments bundle, which outlives
         * recreation.
         */
        fun newInstance(channel: ChannelItem) =
            PlayerFragment().apply { arguments = Bundle().apply { putSerializable(CHANNEL, channel) } }
    }
}
