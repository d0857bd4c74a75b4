/*
 * Keeps a private DateTimeRepository; the class declares no other members.
 */
package app.mapping

import app.storage.DateTimeRepository

class DateTimeProvider(private val dateTimeRepository: DateTimeRepository)
