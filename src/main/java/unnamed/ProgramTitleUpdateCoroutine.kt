/*
 * Loads a program's title on the IO dispatcher and stores it in the shared titleRef. If the
 * calling scope is still active, it then writes the title into the holder's program text view.
 */
package unnamed

import android.widget.TextView
import kotlin.jvm.internal.Ref
import com.mmedia.tivimate.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import mel.tvplayer.tv.commons.ui.view.ProgramTextView
import mel.tvplayer.tv.tvguide.ui.TvGuideChannelsListFragment

class ProgramTitleUpdateCoroutine (
    private val holder: TvGuideChannelsListFragment.ProgramViewHolder,
    private val titleRef: Ref.ObjectRef<String?>,
    private val program: TvGuideChannelsListFragment.ProgramItem
) {

    suspend fun update(scope: CoroutineScope) {
        titleRef.element = withContext(Dispatchers.IO) {
            loadProgramTitle(program.id)
        }
        // The view is only written while the given scope is active, and a null title is shown as
        // empty text.
        if (scope.isActive) {
            val view: TextView = holder.containerView
                .findViewById<ProgramTextView>(R.id.tvProgram)
            view.text = titleRef.element.orEmpty()
        }
    }

}
