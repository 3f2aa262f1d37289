package jp.co.zaltelio.crypto;

public final class Rc4Cipher {

  private byte state[] = new byte[256];
  private int I;
  private int J;
  private boolean ready;

  public Rc4Cipher() {
    ready = false;
  }

  public Rc4Cipher(byte[] key) {
    setKey(key);
  }

  private void setKey(byte[] key) {
    int key_len = key.length;
    for (int i = 0; i < 256; ++i)
      state[i] = (byte) i;

    int j = 0;
    for (int i = 0; i < 256; ++i) {
      // Masking after signed-byte addition still gives the sum mod 256, e.g. j=250,
      // state[i]=(byte)200 (-56) and key byte 10 give 204, as 460 mod 256 does; an empty key
      // throws ArithmeticException here.
      j = j + state[i] + key[i % key_len] & 0xff;
      byte b = state[i];
      state[i] = state[j];
      state[j] = b;
    }

    I = 0;
    J = 0;
    ready = true;
  }

  public final void process(byte[] in, int inOff, byte[] out, int outOff, int length) {
    if (!ready)
      throw new IllegalStateException("key is not set");
    int i = I;
    int j = J;
    byte tmp;
    while (length-- > 0) {
      i = i + 1 & 0xff;
      j = j + state[i] & 0xff;
      tmp = state[i];
      state[i] = state[j];
      state[j] = tmp;
      int v = state[i] + state[j] & 0xff;
      out[outOff++] = (byte) (state[v] ^ in[inOff++]);
    }

    I = i;
    J = j;
  }
}
