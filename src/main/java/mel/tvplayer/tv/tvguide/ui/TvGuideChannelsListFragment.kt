/*
 * Builds one row per channel in id order, then starts a ProgramTitleUpdateCoroutine on the row of
 * each channel with a programme airing now. One query returns the channel names and the id of each
 * current programme, and the title lookup is left to the coroutine.
 */
package mel.tvplayer.tv.tvguide.ui

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.mmedia.tivimate.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ProgramTitleUpdateCoroutine
import unnamed.query
import kotlin.jvm.internal.Ref

/** The TV guide: a row per channel with the title of its programme on now. */
class TvGuideChannelsListFragment : Fragment(R.layout.fragment_tv_guide) {

    class ProgramViewHolder(val containerView: View)

    class ProgramItem(val id: Long)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val scope = viewLifecycleOwner.lifecycleScope
        scope.launch {
            val now = System.currentTimeMillis().toString()
            val channels = withContext(Dispatchers.IO) {
                // A programme is current when start <= now < stop, matched on the channel's tvg
                // id; LIMIT 1 keeps a single one if schedules overlap. now is passed as text
                // because query binds only strings.
                query("SELECT c.name, (SELECT p.id FROM programs p WHERE p.channel = c.tvg_id " +
                        "AND p.start <= ? AND p.stop > ? LIMIT 1) FROM channels c ORDER BY c.id", now, now) {
                    it.getString(0) to if (it.isNull(1)) null else it.getLong(1)
                }
            }
            val rows = view.findViewById<LinearLayout>(R.id.rows)
            for ((name, programId) in channels) {
                val row = layoutInflater.inflate(R.layout.item_guide_channel, rows, false)
                row.findViewById<TextView>(R.id.tvName).text = name
                rows.addView(row)
                // Channels with no current programme keep a row with just the name.
                if (programId != null) {
                    scope.launch {
                        ProgramTitleUpdateCoroutine(ProgramViewHolder(row), Ref.ObjectRef(), ProgramItem(programId))
                            .update(this)
                    }
                }
            }
        }
    }
}
