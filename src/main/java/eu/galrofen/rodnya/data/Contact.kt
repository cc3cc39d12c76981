/*
 * Holds one contact or group, with the members kept as a comma-separated string that is parsed on
 * each read.
 */
package eu.galrofen.rodnya.data

data class Contact(
    val id: String,
    val name: String,
    val nick: String = "",
    val colorArgb: Long = 0xFF0C6E56,
    // kind: тип контакта ("person" — 1:1), members — список участников.
    val kind: String = "person",
    val members: String = ""
) {
    val isGroup: Boolean get() = kind == "group"
    /**
     * For example "a, ,b" gives [a, b]: each entry is trimmed and blank ones are dropped.
     */
    val memberList: List<String> get() = members.split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
