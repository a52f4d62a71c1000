package telriren.utils

/** A choice of a dropdown; a [deleted] option is kept in the data but no longer offered. */
interface Option2 {
    val id: String
    val value: String
    /**
     * Null, the default, is shown like false.
     */
    val deleted: Boolean?
}

data class Option(
    override val id: String,
    override val value: String,
    override val deleted: Boolean? = null
) : Option2
