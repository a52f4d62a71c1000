package telriren

/** Whether a control lets the user change its field. */
enum class Mode { editable, readonly }
