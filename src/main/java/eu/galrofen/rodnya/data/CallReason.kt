/*
 * Fixed call reasons, each paired with a string resource for its display label.
 */
package eu.galrofen.rodnya.data

import androidx.annotation.StringRes
import eu.galrofen.rodnya.R

/** Типовая причина вызова. */
enum class CallReason(@StringRes val labelRes: Int) {
    HELLO(R.string.reason_hello),
    CHECK(R.string.reason_check),
    URGENT(R.string.reason_urgent),
    EMERGENCY(R.string.reason_emergency);

    companion object {
        /**
         * Exact, case-sensitive name match; a null or unknown name gives null.
         */
        fun of(name: String?): CallReason? = entries.firstOrNull { it.name == name }
    }
}
