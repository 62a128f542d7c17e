/*
 * Shows a static screen explaining which readings are shared, who receives them and how to stop
 * sharing. Done closes the screen.
 */
package space.melrarel.twa.health

import android.app.Activity
import android.os.Bundle

/** Explains which readings are read, who receives them and how to stop sharing. */
class RationaleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Page's constructor installs the content view, so the texts and button added afterwards
        // appear in this order.
        Page(this).apply {
            title("Your readings, shared with your care team")
            text(
                "PatientDot reads only the readings you allow: steps, sleep, exercise, walking distance, " +
                    "floors, active calories, heart rate and heart rate variability, breathing rate, VO2 max, " +
                    "water, food (carbs, protein, sodium), blood pressure, weight, body fat, height, " +
                    "blood glucose, oxygen and temperature. Your daily totals also fill in the goals you set with your care team."
            )
            text(
                "It sends them to your care team at your clinic so they can see how you're doing between " +
                    "visits. They're kept with your health record, never sold and never used for ads."
            )
            // The faint flag renders this note in lighter grey than the two paragraphs above.
            text("You can stop at any time in Health Connect, or change what's shared from PatientDot's " +
                "Settings.", faint = true)
            button("Done") { finish() }
        }
    }
}
