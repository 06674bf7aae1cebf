package com.esri.core.internal.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class LocalGDBUtil {

  public static native long[] nativeQueryIds(long dbHandle, int tableIdx, String sqWhere);

  public static native long[] nativeQueryIdsTableIdx(long dbHandle, int tableIdx, String sqWhere);

  public static native String nativeQueryAggregate(long dbHandle, int tableIdx, String sqWhere);

  public static native String nativeQueryAggregateTableIdx(long dbHandle, int tableIdx,
      String sqWhere);

  public static native String nativeRelatedQueryIds(long dbHandle, int tableIdx, String sqWhere);

  /*
   * Looks at header of file to see if it matches an expected header. Does not
   * provide rigorous proof that it is a geodatabase.
   */
  private static final int headerBytes[] = { 0x53, 0x51, 0x4c, 0x69, 0x74, 0x65, 0x20, 0x66, 0x6f,
      0x72, 0x6d, 0x61, 0x74, 0x20, 0x33, 0x00 }; // SQLite
  // format 3 
  
  public static boolean hasMatchingHeader(File f) throws IOException{
    if (f == null || !f.exists())
      return false;
    
    // Opening can still throw for an existing but unreadable file; the IOException goes to the
    // caller.
    FileInputStream in = new FileInputStream (f);
    try {
      // A file shorter than the header reaches end of stream, where read returns -1, which matches
      // no entry, so the result is false.
      for (int headerByte : headerBytes)
        if (in.read() != headerByte)
          return false;
      return true;
    }
    finally {
      in.close();
    }
  }
}
