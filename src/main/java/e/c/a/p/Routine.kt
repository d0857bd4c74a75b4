package e.c.a.p

import java.io.Serializable

/** A routine of the classic SDK, as passed in a Bundle. */
class Routine : Serializable
