package e.c.b.e.j.c

class a
