package telriren.table

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import telriren.fields.table.DropdownColumn
import telriren.fields.table.TextColumn
import telriren.utils.Option

class FilterRowTest {
    @get:Rule
    val rule = createComposeRule()

    private val calls = mutableListOf<Any?>()

    private fun show(state: ColumnState) = rule.setContent {
        // All three callbacks append to one list, so the test checks their order across callbacks.
        MaterialTheme { FilterRow(state, { calls += it }, { calls += it }, { calls += it }) }
    }

    /**
     * Index 0 is the option filter's arrow and index 1 the sort arrow.
     */
    private fun arrow(index: Int) = rule.onAllNodesWithContentDescription("dropdown arrow")[index].performClick()

    private fun clear(index: Int) = rule.onAllNodesWithContentDescription("clear")[index].performClick()

    @Test
    fun typingSendsTheTextSoFar() {
        show(ColumnState.SelectedColumn(TextColumn("t", "Name")))
        rule.onNode(hasSetTextAction()).performTextInput("a")
        rule.onNode(hasSetTextAction()).performTextInput("b")
        // Each keystroke sends the whole text so far, not only the new character.
        assertEquals(listOf("a", "ab"), calls)
    }

    @Test
    fun optionAndSortPicksAndClears() {
        val small = Option("s", "Small")
        show(ColumnState.SelectedColumn(DropdownColumn("d", "Size", listOf(small))))
        arrow(0)
        rule.onNodeWithText("Small").performClick()
        // Clearing the option filter sends null.
        clear(0)
        arrow(1)
        rule.onNodeWithText("Descending").performClick()
        arrow(1)
        rule.onNodeWithText("Ascending").performClick()
        clear(1)
        // Once cleared, the sort choice is no longer shown.
        rule.onNodeWithText("Ascending").assertDoesNotExist()
        // The order is the picked option, the cleared option, both sorts, then the cleared sort.
        assertEquals(listOf(small, null, SortingOption.Descending, SortingOption.Ascending, null), calls)
    }

    @Test
    fun noSelectedColumnShowsNothing() {
        show(ColumnState.NoColumnSelected)
        // With no column selected there are no arrows at all.
        rule.onAllNodesWithContentDescription("dropdown arrow").assertCountEquals(0)
    }
}
