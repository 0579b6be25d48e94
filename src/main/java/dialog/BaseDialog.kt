package dialog

import android.app.AlertDialog
import android.content.Context

/**
 * Dialog the custom dialogs build on, with the alignments, themes and palettes they use.
 */
open class BaseDialog(context: Context) : AlertDialog(context) {

    enum class Alignment {
        LEFT, CENTER, RIGHT
    }

    enum class Theme {
        LIGHT, DARK
    }

    /** Maps an alignment to the android.view.Gravity flag of the same side. */
    object Gravity {
        fun toGravity(alignment: Alignment): Int = when (alignment) {
            Alignment.LEFT -> android.view.Gravity.START
            Alignment.CENTER -> android.view.Gravity.CENTER_HORIZONTAL
            Alignment.RIGHT -> android.view.Gravity.END
        }
    }

    enum class LightPalette(private val hex: String) {
        TITLE("#DE000000"), CONTENT("#8A000000"), BUTTON("#1565C0");

        fun colorHex(): String = hex
    }

    enum class DarkPalette(private val hex: String) {
        TITLE("#FFFFFFFF"), CONTENT("#B3FFFFFF"), BUTTON("#90CAF9");

        fun colorHex(): String = hex
    }
}
