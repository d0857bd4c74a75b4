package e.c.a.q

class i_2 {
    /** Events that make the classic SDK refresh its routines. */
    enum class a {
        REFRESH_BASE_ROUTINES,
        DEVICE_BOOT
    }
}
