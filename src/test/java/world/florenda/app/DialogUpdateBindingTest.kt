/*
 * Checks the generated binding for the update dialog layout. Inflating it must give every view
 * with its id, its nesting and its starting visibility. Binding a root that lacks views must fail
 * with a message that names an absent id.
 */
package world.florenda.app

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import world.florenda.app.databinding.DialogUpdateBinding

@RunWith(RobolectricTestRunner::class)
class DialogUpdateBindingTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun inflateBindsEveryViewOfTheDialog() {
        val binding = DialogUpdateBinding.inflate(LayoutInflater.from(context))
        assertEquals(R.id.update_title, binding.updateTitle.id)
        assertEquals(R.id.update_summary, binding.updateSummary.id)
        assertEquals(R.id.update_more, binding.updateMore.id)
        // The notes text sits directly inside its scroll view. That scroll view and the progress
        // view both start hidden, so the dialog code has to show them.
        assertEquals(binding.updateNotesScroll, binding.updateNotes.parent)
        assertEquals(View.GONE, binding.updateNotesScroll.visibility)
        assertEquals(View.GONE, binding.updateProgress.visibility)
        assertEquals(context.getString(R.string.update_more), binding.updateMore.text.toString())
    }

    @Test
    fun bindNamesFirstMissingView() {
        val root = LinearLayout(context).apply {
            addView(TextView(context).apply { id = R.id.update_more })
            addView(TextView(context).apply { id = R.id.update_title })
        }
        // The root holds only the more button and the title, so the summary and the notes are both
        // absent. The expected message names the notes view, which fixes the absent view that bind
        // reports.
        val error = assertThrows(NullPointerException::class.java) { DialogUpdateBinding.bind(root) }
        assertEquals("Missing required view with ID: world.florenda.app:id/update_notes", error.message)
    }
}
