/*
 * A checked exception built from a message alone, without a cause.
 */
package com.raltatia.datacollection.exceptions

class SdkNotInitialisedException(message: String) : Exception(message)
