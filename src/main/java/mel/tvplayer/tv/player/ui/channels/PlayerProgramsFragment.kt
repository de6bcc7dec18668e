/*
 * Shows the programmes of one channel, looked up by the tvg id in its arguments, as a list of
 * start time and title. onViewCreated only launches an UpdateProgramsCoroutine, and loadPrograms
 * runs the IO query and fills the ListView.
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
import unnamed.UpdateProgramsCoroutine
import unnamed.query
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The programmes of the playing channel (by its tvg id) in start order, as "HH:mm title". */
class PlayerProgramsFragment : Fragment(R.layout.fragment_list) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewLifecycleOwner.lifecycleScope.launch { UpdateProgramsCoroutine(this@PlayerProgramsFragment).update() }
    }

    suspend fun loadPrograms() {
        val time = SimpleDateFormat("HH:mm", Locale.getDefault())
        val programs = withContext(Dispatchers.IO) {
            query("SELECT start, title FROM programs WHERE channel = ? ORDER BY start",
                requireArguments().getString(TVG_ID).orEmpty()) {
                // start holds epoch milliseconds, as GuideUpdateWorker stores it, and is shown in
                // the device's time zone. A null title prints as empty, so an untitled slot
                // starting at 07:30 reads "07:30 ".
                time.format(Date(it.getLong(0))) + " " + it.getString(1).orEmpty()
            }
        }
        requireView().findViewById<ListView>(R.id.list).adapter =
            ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, programs)
    }

    companion object {
        private const val TVG_ID = "tvg_id"

        fun newInstance(tvgId: String?) =
            PlayerProgramsFragment().apply { arguments = Bundle().apply { putString(TVG_ID, tvgId) } }
    }
}
