/*
 * Loads every tvg source once into the sources list, sorted by name, and shows their names. A
 * click passes the chosen source's id to an UpdateSourcesDelayCoroutine. showSource writes a
 * source's name and url into the text view.
 */
package mel.tvplayer.tv.settings.ui.tvguide

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.mmedia.tivimate.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.UpdateSourcesDelayCoroutine
import unnamed.query

/** The tvg sources by name; choosing one shows its name and url. */
class TvGuideSourcesFragment : Fragment(R.layout.fragment_guide_sources) {
    private class Source(val id: Long, val name: String, val url: String)

    private var sources = emptyList<Source>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val list = view.findViewById<ListView>(R.id.list)
        val scope = viewLifecycleOwner.lifecycleScope
        scope.launch {
            sources = withContext(Dispatchers.IO) {
                query("SELECT id, name, url FROM tvg_sources ORDER BY name") {
                    Source(it.getLong(0), it.getString(1), it.getString(2))
                }
            }
            list.adapter = ArrayAdapter(view.context, android.R.layout.simple_list_item_1, sources.map { it.name })
        }
        list.setOnItemClickListener { _, _, position, _ ->
            scope.launch { UpdateSourcesDelayCoroutine(this@TvGuideSourcesFragment, sources[position].id).update() }
        }
    }

    fun showSource(id: String) {
        // The id arrives as a string and is compared with each Long id's decimal text, so "12"
        // finds source 12. An unknown id leaves the text unchanged, and so does any id before the
        // load fills sources.
        val source = sources.firstOrNull { it.id.toString() == id } ?: return
        requireView().findViewById<TextView>(R.id.tvSource).text = source.name + "\n" + source.url
    }
}
