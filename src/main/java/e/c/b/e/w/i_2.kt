package e.c.b.e.w

class i_2
