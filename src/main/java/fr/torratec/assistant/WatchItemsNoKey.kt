/*
 * Key function that ignores its item and always returns null.
 */
package fr.torratec.assistant

val WatchItemsNoKey = { _: Any? -> null }
