/*
 * Searches channel names by substring as the user types and lists the matches in name order. Each
 * text change cancels the running search and launches a new one on the view's lifecycle scope.
 * Only the newest query's results reach the list and the results field that the click handler
 * indexes into. Choosing a row hands that SearchItem and the current channel to a
 * TurnOnChannelCoroutine. The companion's applyChannel records the current channel and swaps
 * PlayerFragment into the main container.
 */
package mel.tvplayer.tv.search.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.mmedia.tivimate.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mel.tvplayer.tv.player.ui.PlayerFragment
import unnamed.ChannelItem
import unnamed.SearchItem
import unnamed.TurnOnChannelCoroutine
import unnamed.query

/** Lists the channels whose name contains the typed text; choosing one turns it on. */
class SearchFragment : Fragment(R.layout.fragment_search) {
    var currentChannel: ChannelItem? = null
    private var results = emptyList<SearchItem>()
    private var searchJob: Job? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val list = view.findViewById<ListView>(R.id.list)
        val field = view.findViewById<EditText>(R.id.etSearch)
        val scope = viewLifecycleOwner.lifecycleScope
        fun search() {
            // Cancelling the previous job keeps an older, slower query from overwriting newer
            // results.
            searchJob?.cancel()
            searchJob = scope.launch {
                results = withContext(Dispatchers.IO) {
                    // The typed text is bound as a parameter inside % wildcards, so "ne" matches
                    // "News One"; a % or _ typed by the user still acts as a wildcard.
                    query("SELECT id, name FROM channels WHERE name LIKE ? ORDER BY name", "%${field.text}%") {
                        SearchItem(it.getLong(0), it.getString(1))
                    }
                }
                list.adapter = ArrayAdapter(view.context, android.R.layout.simple_list_item_1, results.map { it.name })
            }
        }
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = search()
        })
        list.setOnItemClickListener { _, _, position, _ ->
            scope.launch { TurnOnChannelCoroutine(this@SearchFragment, results[position], currentChannel, true).update(this) }
        }
        // Runs once with the empty field, which matches every non-null name, so all channels are
        // listed before anything is typed.
        search()
    }

    companion object {
        /** Makes channel the current one and, when turnOn, plays it in the main screen's container. */
        fun applyChannel(fragment: SearchFragment, channel: ChannelItem, turnOn: Boolean) {
            fragment.currentChannel = channel
            if (turnOn) {
                fragment.parentFragmentManager.beginTransaction()
                    .replace(R.id.container, PlayerFragment.newInstance(channel))
                    .addToBackStack(null)
                    .commit()
            }
        }

        /** As above, but the current channel chosen again stays playing and nothing is reopened. */
        fun applyChannel(fragment: SearchFragment, channel: ChannelItem, current: ChannelItem, turnOn: Boolean) {
            // Ids are compared rather than whole items, so choosing the same channel again does
            // nothing even if its other fields differ.
            if (channel.id != current.id) applyChannel(fragment, channel, turnOn)
        }
    }
}
