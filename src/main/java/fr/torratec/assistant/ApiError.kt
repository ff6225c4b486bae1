/*
 * Exception that carries only a message string and adds no behaviour of its own.
 */
package fr.torratec.assistant

class ApiError(message: String) : Exception(message)
