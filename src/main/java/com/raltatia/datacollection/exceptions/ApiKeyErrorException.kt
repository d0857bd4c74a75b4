/*
 * A checked exception that carries only a message, with no cause.
 */
package com.raltatia.datacollection.exceptions

class ApiKeyErrorException(message: String) : Exception(message)
