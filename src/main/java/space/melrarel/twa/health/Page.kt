/*
 * Builds a simple screen entirely in code. Construction sets white status and navigation bars with
 * dark icons, then makes a ScrollView wrapping one vertical column the activity's whole content.
 * title, text and button each create a styled view and pass it to add, which appends it to the
 * column and returns it, so items stack in call order. clear empties the column so a caller can
 * redraw it.
 */
package space.melrarel.twa.health

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** A tiny, readable in-app page: scrollable column, big title, wide buttons. */
class Page(private val activity: Activity) {
    /**
     * dp must be set before column, because column's padding calls px, which reads dp; if the two
     * were swapped, the padding would come out as zero.
     */
    private val dp = activity.resources.displayMetrics.density
    val column = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(px(24), px(72), px(24), px(32))
    }

    /**
     * Converts dp to whole pixels, truncating: at density 2.75, px(54) is 148.5, which becomes
     * 148.
     */
    fun px(v: Int) = (v * dp).toInt()

    fun clear() = column.removeAllViews()

    fun title(text: String) = add(TextView(activity).apply {
        this.text = text
        textSize = 28f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(Color.BLACK)
    }, 12)

    fun text(text: String, faint: Boolean = false) = add(TextView(activity).apply {
        this.text = text
        textSize = 17f
        setLineSpacing(0f, 1.25f)
        setTextColor(if (faint) Color.rgb(110, 110, 110) else Color.rgb(40, 40, 40))
    }, 16)

    fun button(label: String, primary: Boolean = true, onClick: () -> Unit) = add(Button(activity).apply {
        this.text = label
        isAllCaps = false
        textSize = 17f
        // Removing the state list animator removes the button's default press elevation and
        // shadow.
        stateListAnimator = null
        setTextColor(if (primary) Color.WHITE else Color.BLACK)
        background = GradientDrawable().apply {
            // A radius far larger than any button height rounds both ends fully, giving a pill
            // shape.
            cornerRadius = 999f
            setColor(if (primary) Color.BLACK else Color.WHITE)
            if (!primary) setStroke(px(1), Color.BLACK)
        }
        minimumHeight = px(54)
        gravity = Gravity.CENTER
        setOnClickListener { onClick() }
    }, 12, 8)

    /**
     * Every child gets full width and wrap-content height, with margins given in dp; buttons also
     * get an 8dp top gap.
     */
    private fun <T : View> add(v: T, bottom: Int, top: Int = 0): T {
        column.addView(v, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = px(bottom); topMargin = px(top) })
        return v
    }

    /**
     * init runs after the property initialisers above, so column already exists when it is wrapped
     * in the ScrollView.
     */
    init {
        activity.window.statusBarColor = Color.WHITE
        activity.window.navigationBarColor = Color.WHITE
        activity.window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        activity.setContentView(ScrollView(activity).apply { setBackgroundColor(Color.WHITE); addView(column) })
    }
}
