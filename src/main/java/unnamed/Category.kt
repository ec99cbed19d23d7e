package unnamed

/** A playlist category as the settings' hide-categories checklist lists it. */
data class Category(val category_id: String, val category_name: String)
