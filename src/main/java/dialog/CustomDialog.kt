/*
 * Builds and shows a themed confirm/cancel dialog whose title, content and two button labels are
 * set through a nested builder and read into the dialog when create runs. The constructor copies
 * the builder's values into four parallel slots (title, content, confirm, cancel) kept in texts,
 * views and textSizes. It then inflates the layout, writes the texts, and measures the button
 * labels to choose a side-by-side or stacked button row. Only after that does it attach click
 * handlers and colors to whichever buttons are shown. Clicking either button notifies the optional
 * listener and dismisses the dialog, and a custom view can be inserted after construction.
 */
package dialog

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.fenvelia.mobilock.nuovo.sdk.R

/**
 * The superclass gets the builder's context wrapped in R.style.Dark or R.style.Light, chosen by
 * the builder's dark flag, so the theme is fixed at construction. The primary constructor is
 * private, so instances come only from Builder.create.
 */
class CustomDialog private constructor(builder: Builder) : BaseDialog(ContextThemeWrapper(builder.getContext(), if (builder.isDark()) R.style.Dark else R.style.Light)) {
    private val context: Context
    private var dialogView: View? = null
    private var customView: View? = null
    /**
     * Slot order shared with views and textSizes: 0 title, 1 content, 2 confirm label, 3 cancel
     * label. An empty string hides the matching view in bindTexts.
     */
    private val texts = arrayOf("", "", "", "")
    /**
     * Filled by inflateView. Slots 2 and 3 are later pointed by updateButtons at the buttons of
     * the chosen row, so references to them taken before that may be stale.
     */
    private val views = arrayOfNulls<View>(4)
    private var listener: ButtonListener? = null
    private var theme = Theme.LIGHT
    /**
     * Index 0 is the side-by-side button row and index 1 the stacked row; updateButtons makes
     * exactly one of them visible.
     */
    private val buttonLayouts = arrayOfNulls<LinearLayout>(2)

    /**
     * A value of 0 here or in the three colors below means unset, and applyTextColors then uses
     * the palette color for the current theme.
     */
    private val confirmButtonColor: Int
    private val cancelButtonColor: Int
    private val titleColor: Int
    private val contentColor: Int
    /**
     * Text sizes in sp per slot; slot 3 copies the button size from slot 2 so both buttons match.
     */
    private val textSizes = IntArray(4, {i -> 0})

    /**
     * Copied from the builder's stacked flag. It only makes bindTexts move the confirm button
     * before the cancel button; which row is shown is decided by label width in updateButtons.
     */
    private val stacked: Boolean
    /**
     * Read only by applyTextColors during construction and applied to the confirm button, so
     * assigning it after create does not change the shown button.
     */
    var buttonBackground: Drawable? = null
    private var typeface: Typeface

    private var titleAlignment = Alignment.LEFT
    private var contentAlignment = Alignment.LEFT
    private var buttonAlignment = Alignment.RIGHT

    /**
     * Callbacks fired by the button click handlers just before the dialog dismisses itself.
     */
    interface ButtonListener {
        fun onConfirm()
        fun onCancel()
    }

    /**
     * Collects settings through chainable with-methods and matching set-methods that return
     * nothing. create passes the builder to the private dialog constructor, which reads every
     * value once, so later changes to the builder do not reach that dialog.
     */
    class Builder {
        private val title : String
        private val positiveText : String
        private val context : Context
        private var negativeText : String = ""
        private var content : String = ""
        private var dark : Boolean = false
        private var stacked : Boolean = false
        /**
         * 0 keeps the theme's palette color for this and the other color fields; see
         * applyTextColors.
         */
        private var positiveButtonColor : Int = 0
        private var negativeButtonColor : Int = 0
        private var titleColor : Int = 0
        private var contentColor : Int = 0
        private var typeface : Typeface
        private var buttonBackground: Drawable? = null
        /**
         * Defaults in sp: 22 for the title, 18 for content and 14 for both buttons.
         */
        private var titleTextSize : Int = 22
        private var contentTextSize : Int = 18
        private var buttonTextSize : Int = 14
        private var titleAlignment = Alignment.LEFT
        private var contentAlignment = Alignment.LEFT
        private var buttonAlignment = Alignment.RIGHT

        /**
         * Loads Roboto-Medium from the app's assets as the default typeface;
         * Typeface.createFromAsset throws if fonts/Roboto-Medium.ttf is not present.
         */
        constructor(_context: Context, _title: String, _positiveText: String) {
            context = _context
            title = _title
            positiveText = _positiveText
            typeface = Typeface.createFromAsset(context.resources.assets, "fonts/Roboto-Medium.ttf")
        }

        /**
         * Same as the string constructor, but resolves the title and confirm label from string
         * resources immediately.
         */
        constructor(_context: Context, _titleResId: Int, _positiveTextResId: Int) {
            context = _context
            title = context.getString(_titleResId)
            positiveText = context.getString(_positiveTextResId)
            typeface = Typeface.createFromAsset(context.resources.assets, "fonts/Roboto-Medium.ttf")
        }

        fun withTypeface(_typeface: Typeface) : Builder {
            typeface = _typeface
            return this
        }

        fun getTypeface() : Typeface {
            return typeface
        }

        fun setTypeface(typeface: Typeface) {
            this.typeface = typeface
        }

        fun withDark(_dark : Boolean) : Builder {
            dark = _dark
            return this
        }

        fun setDark(_dark : Boolean) {
            dark = _dark
        }

        fun isDark() : Boolean {
            return dark
        }

        fun withButtonBackground(_drawable: Drawable?) : Builder {
            buttonBackground = _drawable
            return this
        }

        /**
         * The drawable is resolved right away through the builder's context resources.
         */
        fun withButtonBackgroundRes(_drawableResId: Int) : Builder {
            buttonBackground = context.resources.getDrawable(_drawableResId)
            return this
        }

        fun setButtonBackground(_drawable: Drawable?) {
            buttonBackground = _drawable
        }

        fun getButtonBackground() : Drawable? {
            return buttonBackground
        }

        fun getContext() : Context {
            return context
        }

        fun getTitle() : String {
            return title
        }

        /**
         * Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
         * IllegalArgumentException for a string it cannot parse.
         */
        fun withTitleColor(_hex: String) : Builder {
            titleColor = Color.parseColor(_hex)
            return this
        }

        fun withTitleColor(_color: Int) : Builder {
            titleColor = _color
            return this
        }

        fun withTitleColorRes(_resId: Int) : Builder {
            titleColor = context.resources.getColor(_resId)
            return this
        }

        fun setTitleColor(_color: Int) {
            titleColor = _color
        }

        fun getTitleColor() : Int {
            return titleColor
        }

        fun withContentColor(_hex: String) : Builder {
            contentColor = Color.parseColor(_hex)
            return this
        }

        fun withContentColor(_color: Int) : Builder {
            contentColor = _color
            return this
        }

        fun withContentColorRes(_resId: Int) : Builder {
            contentColor = context.resources.getColor(_resId)
            return this
        }

        fun setContentColor(_color: Int) {
            contentColor = _color
        }

        fun getContentColor() : Int {
            return contentColor
        }

        fun withPositiveButtonColor(_hex: String) : Builder {
            positiveButtonColor = Color.parseColor(_hex)
            return this
        }

        fun withPositiveButtonColor(_color: Int) : Builder {
            positiveButtonColor = _color
            return this
        }

        fun withPositiveButtonColorRes(_resId: Int) : Builder {
            positiveButtonColor = context.resources.getColor(_resId)
            return this
        }

        fun setPositiveButtonColor(_color: Int) {
            positiveButtonColor = _color
        }

        fun getPositiveButtonColor() : Int {
            return positiveButtonColor
        }

        fun getPositiveText() : String {
            return positiveText
        }

        /**
         * Unlike setStacked, passing true here also sets title and content alignment to RIGHT and
         * button alignment to LEFT. Passing false leaves the alignments unchanged, and alignment
         * setters called afterwards override these values.
         */
        fun withStacked(_stacked: Boolean) : Builder {
            stacked = _stacked
            if (stacked) {
                titleAlignment = Alignment.RIGHT
                contentAlignment = Alignment.RIGHT
                buttonAlignment = Alignment.LEFT
            }
            return this
        }

        fun setStacked(_stacked: Boolean) {
            stacked = _stacked
        }

        fun isStacked() : Boolean {
            return stacked
        }

        /**
         * An empty negative text, the default, makes bindTexts hide the cancel button.
         */
        fun withNegativeText(_text: String) : Builder {
            negativeText = _text
            return this
        }

        fun withNegativeTextRes(_negativeTextResId: Int) : Builder {
            negativeText = context.getString(_negativeTextResId)
            return this
        }

        fun setNegativeText(_text: String) {
            negativeText = _text
        }

        fun getNegativeText() : String {
            return negativeText
        }

        fun withNegativeButtonColor(_hex: String) : Builder {
            negativeButtonColor = Color.parseColor(_hex)
            return this
        }

        fun withNegativeButtonColor(_color: Int) : Builder {
            negativeButtonColor = _color
            return this
        }

        fun setNegativeButtonColor(_color: Int) {
            negativeButtonColor = _color
        }

        fun withNegativeButtonColorRes(_resId : Int) : Builder {
            negativeButtonColor = context.resources.getColor(_resId)
            return this
        }

        fun getNegativeButtonColor() : Int {
            return negativeButtonColor
        }

        fun withTitleTextSize(_size: Int) : Builder {
            titleTextSize = _size
            return this
        }

        fun setTitleTextSize(_size: Int) {
            titleTextSize = _size
        }

        fun getTitleTextSize() : Int {
            return titleTextSize
        }

        fun withContentTextSize(_size: Int) : Builder {
            contentTextSize = _size
            return this
        }

        fun setContentTextSize(_size: Int) {
            contentTextSize = _size
        }

        fun getContentTextSize() : Int {
            return contentTextSize
        }

        fun withButtonTextSize(_size: Int) : Builder {
            buttonTextSize = _size
            return this
        }

        fun setButtonTextSize(_size: Int) {
            buttonTextSize = _size
        }

        fun getButtonTextSize() : Int {
            return buttonTextSize
        }

        /**
         * Empty content, the default, hides the content view.
         */
        fun withContent(_content: String) : Builder {
            content = _content
            return this
        }

        fun setContent(_content: String) {
            content = _content
        }

        fun getContent() : String {
            return content
        }
        fun withTitleAlignment(_alignment: Alignment) : Builder {
            titleAlignment = _alignment
            return this
        }

        fun setTitleAlignment(_alignment: Alignment) {
            titleAlignment = _alignment
        }

        fun getTitleAlignment() : Alignment {
            return titleAlignment
        }

        fun withContentAlignment(_alignment: Alignment) : Builder {
            contentAlignment = _alignment
            return this
        }

        fun setContentAlignment(_alignment: Alignment) {
            contentAlignment = _alignment
        }

        fun getContentAlignment() : Alignment {
            return contentAlignment
        }

        fun withButtonAlignment(_alignment: Alignment) : Builder {
            buttonAlignment = _alignment
            return this
        }

        fun setButtonAlignment(_alignment: Alignment) {
            buttonAlignment = _alignment
        }

        fun getButtonAlignment() : Alignment {
            return buttonAlignment
        }

        /**
         * Builds the view hierarchy immediately; the returned dialog has no listener until
         * setListener is called.
         */
        fun create() : CustomDialog {
            return CustomDialog(this)
        }
    }

    /**
     * Order matters. Fields are copied before inflateView reads the alignments. The first
     * bindTexts sets label text, typeface and size so that updateButtons measures the real
     * uppercase labels. updateButtons may repoint slots 2 and 3 at the stacked buttons. Listeners
     * and colors come last so they reach the buttons actually shown.
     */
    init {
        // theme starts as LIGHT and switches only when the builder is dark.
        theme = if (builder.isDark()) Theme.DARK else theme
        context = builder.getContext()
        titleAlignment = builder.getTitleAlignment()
        textSizes[0] = builder.getTitleTextSize()
        textSizes[1] = builder.getContentTextSize()
        textSizes[2] = builder.getButtonTextSize()
        textSizes[3] = textSizes[2]
        contentAlignment = builder.getContentAlignment()
        buttonAlignment = builder.getButtonAlignment()
        typeface = builder.getTypeface()
        stacked = builder.isStacked()
        buttonBackground = builder.getButtonBackground()
        texts[0] = builder.getTitle()
        texts[1] = builder.getContent()
        texts[2] = builder.getPositiveText()
        texts[3] = builder.getNegativeText()
        confirmButtonColor = builder.getPositiveButtonColor()
        cancelButtonColor = builder.getNegativeButtonColor()
        titleColor = builder.getTitleColor()
        contentColor = builder.getContentColor()
        inflateView()
        bindTexts(views, texts)
        updateButtons()
        bindClickListeners()
        applyTextColors()
    }

    /**
     * The listener, if set, is called before dismiss.
     */
    private fun onCancelClick(_dialog: CustomDialog, _view: View) {
        if (_dialog.listener != null)
            _dialog.listener?.onCancel()
        _dialog.dismiss()
    }

    private fun onConfirmClick(_dialog: CustomDialog, _view: View) {
        if (_dialog.listener != null)
            _dialog.listener?.onConfirm()
        _dialog.dismiss()
    }

    /**
     * Inflates R.layout.dialog_custom with no parent, stores the four slot views and both button
     * rows, and applies each alignment's gravity combined with vertical centering. It then passes
     * the root to setView.
     */
    private fun inflateView() {
        val inflater : LayoutInflater = LayoutInflater.from(context)
        val inflated = inflater.inflate(R.layout.dialog_custom, null)
        dialogView = inflated
        // Slots 2 and 3 first point at the side-by-side buttons; updateButtons may replace them.
        views[0] = inflated.findViewById(R.id.dialog_custom_title)
        views[1] = inflated.findViewById(R.id.dialog_custom_content)
        views[2] = inflated.findViewById(R.id.dialog_custom_confirm)
        views[3] = inflated.findViewById(R.id.dialog_custom_cancel)
        // These casts throw if either row id is absent from the layout or is not a LinearLayout.
        buttonLayouts[0] = inflated.findViewById<View>(R.id.dialog_custom_alongside_buttons) as LinearLayout
        buttonLayouts[1] = inflated.findViewById<View>(R.id.dialog_custom_stacked_buttons) as LinearLayout
        buttonLayouts[0]?.setGravity(Gravity.toGravity(buttonAlignment) or android.view.Gravity.CENTER_VERTICAL)
        buttonLayouts[1]?.setGravity(Gravity.toGravity(buttonAlignment) or android.view.Gravity.CENTER_VERTICAL)
        (views[0] as TextView?)?.setGravity(Gravity.toGravity(titleAlignment) or android.view.Gravity.CENTER_VERTICAL)
        (views[1] as TextView?)?.setGravity(Gravity.toGravity(contentAlignment) or android.view.Gravity.CENTER_VERTICAL)
        setView(inflated)
    }

    /**
     * Must run after updateButtons, because it binds to whatever views slots 2 and 3 hold at that
     * moment; the buttons of the hidden row get no handlers.
     */
    private fun bindClickListeners() {
        views[2]!!.setOnClickListener { _view ->
            onConfirmClick(this, _view)
        }
        views[3]!!.setOnClickListener { _view ->
            onCancelClick(this, _view)
        }
    }

    /**
     * Measures the labels with the confirm button's paint, which bindTexts has already set to the
     * button typeface and size. It then shows one row and points slots 2 and 3 at that row's
     * buttons.
     */
    private fun updateButtons() {
        // Buttons are stacked when either label is wider than 112dp
        val paint: TextPaint = (views[2] as Button).paint
        val textVol: Float = paint.measureText((views[2] as Button).text.toString())
        // 112dp converted to pixels. At a density of 2.0 this is 224px, so a confirm label
        // measuring 250px selects the stacked row. An empty cancel label measures 0 and never
        // forces stacking on its own.
        val minX: Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 112f, context.resources.displayMetrics)
        val shouldStack = (textVol > minX || paint.measureText((views[3] as Button).text.toString()) > TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 112f, context.resources.displayMetrics))
        buttonLayouts[0]!!.visibility = if (shouldStack) View.GONE else View.VISIBLE
        buttonLayouts[1]!!.visibility = if (shouldStack) View.VISIBLE else View.GONE

        // The layout must contain both the side-by-side and the stacked button ids. The hidden
        // row's buttons keep their earlier state but are no longer referenced.
        views[2] = dialogView?.findViewById(if (shouldStack) R.id.dialog_custom_confirm_stacked else R.id.dialog_custom_confirm)
        views[3] = dialogView?.findViewById(if (shouldStack) R.id.dialog_custom_cancel_stacked else R.id.dialog_custom_cancel)

        // Rebinds so the newly selected buttons get their text, typeface, size and visibility.
        bindTexts(views, texts)
    }

    /**
     * Writes each text into its slot view. It hides the view when the text is empty, uppercases
     * button labels, and applies the shared typeface and the slot's size in sp.
     */
    private fun bindTexts(_views: Array<View?>, _texts: Array<String>) {
        for ((viewIdx, view) in _views.withIndex()) {
            // Maps each passed view back to its slot in this.views. Both calls pass this.views
            // itself, so idx equals viewIdx, and the coercion sends an unmatched view to slot 0.
            val idx = this.views.indexOf(view).coerceAtLeast(0)
            this.views[idx]!!.visibility = if (_texts[viewIdx] == "") View.GONE else View.VISIBLE
            texts[idx] = _texts[viewIdx]
            // Indices 2 and 3 hold the buttons
            if (idx / 2 > 0) {
                (this.views[idx] as Button?)?.setText(texts[idx].uppercase())
                (this.views[idx] as Button?)?.setTypeface(typeface)
                (this.views[idx] as Button?)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizes[idx].toFloat())
            } else {
                (this.views[idx] as TextView?)?.setText(texts[idx])
                (this.views[idx] as TextView?)?.setTypeface(typeface)
                (this.views[idx] as TextView?)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizes[idx].toFloat())
            }
        }

        // Move the confirm button in front of the cancel button
        if (stacked) {
            // Removing confirm from the cancel button's parent and inserting it at index 0 of that
            // same parent puts confirm first. Both buttons must share a parent; otherwise
            // removeView finds nothing and addView throws because confirm still has a parent.
            val cancelParent: ViewGroup = views[3]!!.parent as ViewGroup
            cancelParent.removeView(views[2]!!)

            val confirmParent: ViewGroup = views[3]!!.parent as ViewGroup
            confirmParent.addView(views[2]!!, 0)
        }
    }

    /**
     * Each slot falls back to the theme's palette when its configured color is 0, and both buttons
     * share the BUTTON palette entry. This runs after updateButtons so the colors land on the
     * shown buttons.
     */
    private fun applyTextColors() {
        if (views[0] != null)
            (views[0] as? TextView?)!!.setTextColor(if (titleColor != 0) titleColor else
                if (theme == Theme.LIGHT) Color.parseColor(LightPalette.TITLE.colorHex()) else Color.parseColor(DarkPalette.TITLE.colorHex()))
        if (views[1] != null)
            (views[1] as? TextView?)!!.setTextColor(if (contentColor != 0) contentColor else
                if (theme == Theme.LIGHT) Color.parseColor(LightPalette.CONTENT.colorHex()) else Color.parseColor(DarkPalette.CONTENT.colorHex()))
        if (views[2] != null)
            (views[2] as? Button?)!!.setTextColor(if (confirmButtonColor != 0) confirmButtonColor else
                if (theme == Theme.LIGHT) Color.parseColor(LightPalette.BUTTON.colorHex()) else Color.parseColor(DarkPalette.BUTTON.colorHex()))
        if (views[3] != null)
            (views[3] as? Button?)!!.setTextColor(if (cancelButtonColor != 0) cancelButtonColor else
                if (theme == Theme.LIGHT) Color.parseColor(LightPalette.BUTTON.colorHex()) else Color.parseColor(DarkPalette.BUTTON.colorHex()))
        if (buttonBackground != null)
            // Only the confirm button gets the custom background; the cancel button keeps the one
            // from the layout.
            views[2]!!.setBackgroundDrawable(buttonBackground)
    }

    /**
     * The listener can be replaced or cleared with null at any time, because the click handlers
     * read it only when a button is clicked.
     */
    fun setListener(_listener : ButtonListener?) : CustomDialog {
        listener = _listener
        return this
    }

    /**
     * Inserts the view at child index 2 of the title's parent, first removing any view added by an
     * earlier call, so this method keeps at most one custom view there. The view passed in must
     * not already have a parent, or addView throws.
     */
    fun setCustomView(customView: View?) : CustomDialog {
        if (this.customView != null) {
            val customViewParent: ViewGroup = views[0]!!.parent as ViewGroup
            customViewParent.removeView(this.customView)
        }
        this.customView = customView
        val customViewParent: ViewGroup = views[0]!!.parent as ViewGroup
        customViewParent.addView(this.customView, 2)
        return this
    }
}
