/*
 * Kinds of chat entry that a Message can hold.
 */
package eu.galrofen.rodnya.data

enum class MsgKind { TEXT, VOICE, PHOTO, CALL }
