package mel.tvplayer.tv.commons.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/** Shows the title of the programme on now in a TV guide row. */
class ProgramTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs)
