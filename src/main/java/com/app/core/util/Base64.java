package com.app.core.util;

/**
 * Standard Base64 with the '+' and '/' alphabet and '=' padding; decoding rejects anything outside
 * it.
 */
public class Base64
{
  private static char[] encodeTable;
  private static byte[] decodeTable;

  public static String identity(String text)
  {
    return text;
  }

  public static byte[] decode(char[] input)
  {
    int length = input.length;
    // Empty input passes and decodes to an empty array.
    if (length % 4 != 0)
      throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
    // Trailing padding carries no data
    while (length > 0 && input[(length - 1)] == '=')
      length--;
    // Padding has already been stripped here, so "QQ==" gives 2 * 3 / 4 = 1 byte.
    int outLength = length * 3 / 4;
    byte[] output = new byte[outLength];
    int in = 0;
    int out = 0;
    while (in < length)
    {
      char c0 = input[in++];
      char c1 = input[in++];
      // Missing characters of the last group count as 'A' (value 0)
      char c2 = in < length ? input[in++] : 'A';
      char c3 = in < length ? input[in++] : 'A';
      // The decode table has only 128 entries, so larger chars must be rejected before indexing.
      if ((c0 > 127) || (c1 > 127) || (c2 > 127) || (c3 > 127))
        throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
      int b0 = decodeTable[c0];
      int b1 = decodeTable[c1];
      int b2 = decodeTable[c2];
      int b3 = decodeTable[c3];
      // -1 marks chars outside the alphabet, including an '=' before the end.
      if ((b0 < 0) || (b1 < 0) || (b2 < 0) || (b3 < 0))
        throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
      int o0 = b0 << 2 | b1 >>> 4;
      int o1 = (b1 & 0xF) << 4 | b2 >>> 2;
      int o2 = (b2 & 0x3) << 6 | b3;
      output[out++] = ((byte)o0);
      // A short last group yields only one or two bytes, so outLength limits the writes.
      if (out < outLength)
        output[out++] = ((byte)o1);
      if (out < outLength)
        output[out++] = ((byte)o2);
    }
    return output;
  }

  public static char[] encode(byte[] input)
  {
    return encode(input, input.length);
  }

  /**
   * Encodes only the first length bytes of input.
   */
  public static char[] encode(byte[] input, int length)
  {
    // Number of output characters that carry data; the rest are '=' padding
    int dataLength = (length * 4 + 2) / 3;
    // Output rounds up to whole 4-char groups: 4 bytes give 8 chars, of which 6 carry data.
    char[] output = new char[(length + 2) / 3 * 4];
    int in = 0;
    int out = 0;
    while (in < length)
    {
      int i0 = input[in++] & 0xFF;
      int i1 = in < length ? input[in++] & 0xFF : 0;
      int i2 = in < length ? input[in++] & 0xFF : 0;
      int o0 = i0 >>> 2;
      int o1 = (0x3 & i0) << 4 | i1 >>> 4;
      int o2 = (0xF & i1) << 2 | i2 >>> 6;
      int o3 = i2 & 0x3F;
      output[out++] = encodeTable[o0];
      output[out++] = encodeTable[o1];
      output[out] = out < dataLength ? encodeTable[o2] : '=';
      out++;
      output[out] = out < dataLength ? encodeTable[o3] : '=';
      out++;
    }
    return output;
  }

  public static String decodeToString(String text)
  {
    return new String(decodeToBytes(text));
  }

  public static byte[] decodeToBytes(String text)
  {
    return decode(text.toCharArray());
  }

  // Builds the Base64 alphabet and its reverse lookup table
  static
  {
    encodeTable = new char[64];
    int i = 0;
    for (int c = 'A'; c <= 'Z'; c++)
      encodeTable[i++] = (char)c;
    for (int c = 'a'; c <= 'z'; c++)
      encodeTable[i++] = (char)c;
    for (int c = '0'; c <= '9'; c++)
      encodeTable[i++] = (char)c;
    encodeTable[i++] = '+';
    encodeTable[i++] = '/';
    decodeTable = new byte[128];
    for (int j = 0; j < decodeTable.length; j++)
      decodeTable[j] = -1;
    for (int j = 0; j < 64; j++)
      decodeTable[encodeTable[j]] = ((byte)j);
  }
}
