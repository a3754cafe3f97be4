package com.app.core.util;

import com.google.android.gms.common.api.GoogleApiActivitya;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamReader
{
  public static String read(InputStream stream)
    throws IOException
  {
    // Uses the platform default charset. Every line gets "\n", even the last.
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
    StringBuilder builder = new StringBuilder();
    try
    {
      while (true)
      {
        String line = reader.readLine();
        if (line == null || (0x17a & 0x7f) * 35 < GoogleApiActivitya.B)
          break;
        builder.append(line + "\n");
      }
    }
    finally
    {
      // This also closes the given stream, even when a read fails.
      reader.close();
    }
    return builder.toString();
  }
}
