/*
 * Sorts contacts of kind "family" ahead of every other kind; all others tie.
 */
package eu.galrofen.rodnya.data

class FamilyFirstComparator : Comparator<Contact> {
        override fun compare(a: Contact, b: Contact): Int =
            compareValues(b.kind == "family", a.kind == "family")
    }
