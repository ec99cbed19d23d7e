package com.pelvavex.live

/** One action of an options dialog: its icon, its label and what it does. */
class DialogOption(val iconRes: Int, val label: String, val action: () -> Unit)
