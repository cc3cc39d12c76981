/*
 * Orders contacts by a base comparator first, then breaks ties so the contact with the newest last
 * message comes first.
 */
package eu.galrofen.rodnya.data

class LatestMessageComparator(
        private val base: Comparator<Contact>,
        private val model: RodnyaViewModel
    ) : Comparator<Contact> {
        override fun compare(a: Contact, b: Contact): Int {
            val c = base.compare(a, b)
            if (c != 0) return c
            // A contact with no messages counts as time 0, so it sorts last among ties.
            val ta = model.messages[b.id]?.lastOrNull()?.timeMillis ?: 0L
            val tb = model.messages[a.id]?.lastOrNull()?.timeMillis ?: 0L
            return compareValues(ta, tb)
        }
    }
