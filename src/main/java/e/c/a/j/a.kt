package e.c.a.j

/** The classic SDK's API-key cipher; this app carries no key material for it. */
class a
