package telriren.editors

import telriren.fields.DropdownField
import telriren.utils.Option2

/** Changes which options a dropdown field has selected. */
class DropdownFieldEditor(val field: DropdownField) {
    /**
     * Read from the field on every call, not copied.
     */
    val options: List<Option2> get() = this.field.options

    /** The first selected option, or null when none is. */
    fun selected(): Option2? = field.value.firstNotNullOfOrNull { id -> options.find { it.id == id } }

    /** Adds [option] to the selection (null adds nothing) and returns [selected]. */
    fun select(option: Option2?): Option2? {
        // An id already selected is not added again, so this path never duplicates an id.
        if (option != null && option.id !in field.value) field.value += option.id
        return selected()
    }

    fun unselect(option: Option2) {
        // Removes one occurrence of the id; an id that is not selected leaves the value unchanged.
        field.value -= option.id
    }
}
