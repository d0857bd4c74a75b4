package e.c.b.e.crypto

class MasterKeyDecoder(
    val base64: Encoder
)
