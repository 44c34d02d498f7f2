/*
 * Static helpers for the search code. They store a table's index metadata as Writable bytes under
 * one fixed key in the table descriptor and read it back. They build index directory paths of the
 * form base/table/encodedRegion, where the base comes from the "hregion.index.path" setting. They
 * also test strings, collections, maps and byte arrays for emptiness or membership. Both region
 * path helpers build on getTableIndexPath, so changing that method moves every region's index
 * location.
 */
package org.apache.hadoop.hbase.search;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Writables;

public class IndexUtils {
  /**
   * The table descriptor value that holds the Writable bytes of the table's index metadata.
   */
  private static final byte[] INDEX_METADATA_KEY = Bytes.toBytes("INDEX_METADATA");

  /**
   * The constructor is private and every member is static, so the class is never instantiated.
   */
  private IndexUtils() {
  }

  /**
   * Keeps at most the first two comma-separated segments of a region name, for example
   * "t1,row5,1234.abc." becomes "t1,row5", while "t1" stays "t1".
   */
  public static String identifyRegionName(String regionName) {
    String regionNameSegs[] = regionName.split(",");
    int cnt = regionNameSegs.length > 2 ? 2 : regionNameSegs.length;
    StringBuilder sr = new StringBuilder();
    for (int i = 0; i < cnt; i++) {
      sr.append(regionNameSegs[i]).append(",");
    }
    // Drops the trailing comma that the loop appends after the last kept segment.
    return sr.substring(0, sr.length() - 1);
  }

  /**
   * The index metadata stored on the table, or null when the table is not indexed.
   */
  public static IndexMetadata getIndexMetadata(HTableDescriptor desc) {
    // A missing value means index metadata was never set on this table, and callers read the null
    // result as "not indexed".
    byte[] bytes = desc.getValue(INDEX_METADATA_KEY);
    if (bytes == null) {
      return null;
    }
    try {
      // Deserialises into a fresh IndexMetadata. A read failure becomes an unchecked
      // IllegalArgumentException that names the table.
      return (IndexMetadata) Writables.getWritable(bytes, new IndexMetadata());
    } catch (IOException e) {
      throw new IllegalArgumentException("The index metadata of the table["
          + desc.getNameAsString() + "] cannot be read!", e);
    }
  }

  public static void setIndexMetadata(HTableDescriptor desc, IndexMetadata metadata)
      throws IOException {
    // Writes under the same key that getIndexMetadata reads and replaces any earlier value, so the
    // two methods round-trip.
    desc.setValue(INDEX_METADATA_KEY, Writables.getBytes(metadata));
  }

  public static String getRegionIndexPath(final HRegion region) {
    String tablePath = getTableIndexPath(region.getConf(),
      region.getTableDesc().getNameAsString());
    // With base "/idx", table "t1" and encoded name "abc", the result is "/idx/t1/abc"; the
    // separator is the local platform's File.separator.
    return tablePath + File.separator + region.getRegionInfo().getEncodedName();
  }

  public static String getRegionIndexPath(final HRegionInfo regionInfo, Configuration conf) {
    String tablePath = getTableIndexPath(conf, regionInfo.getTableNameAsString());
    return tablePath + File.separator + regionInfo.getEncodedName();
  }

  public static String getTableIndexPath(Configuration conf, String tableName) {
    // Configuration.get returns null when the key is unset, and string concatenation then renders
    // the base as the text "null".
    String basePath = conf.get("hregion.index.path");
    return basePath + File.separator + tableName;
  }

  public static boolean isDirectoryExist(final HRegion region) throws IOException {
    // The existence check runs against the region's own filesystem, not a filesystem derived from
    // the path string.
    FileSystem fileSystem = region.getFilesystem();
    String path = getRegionIndexPath(region);
    return fileSystem.exists(new Path(path));
  }

  /**
   * True only for a non-null string that is blank after trimming: "  " gives true, null gives
   * false.
   */
  public static boolean isWhiteSpaces(final String value) {
    return value != null && value.trim().equals("");
  }

  /**
   * Unlike isWhiteSpaces, a null string also counts as empty, so null and "  " both give true.
   */
  public static boolean isEmpty(final String value) {
    return value == null || value.trim().equals("");
  }

  public static boolean isRootOrMetaRegion(HRegion r) {
    HRegionInfo info = r.getRegionInfo();
    return info.isRootRegion() || info.isMetaRegion();
  }
  
  /**
   * The index metadata table is grouped with the catalog tables, so callers treat it as a system
   * table too.
   */
  public static boolean isRootOrMetaTable(final String tableName) {
    return "HTableIndexMetadata".equals(tableName)
        || ".META.".equals(tableName)
        || "-ROOT-".equals(tableName);
  }

  public static boolean isEmptyCollection(final Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }

  public static boolean isEmptyMap(final Map<?, ?> map) {
    return map == null || map.isEmpty();
  }

  /**
   * Compares contents with Bytes.equals, because byte[] equality is by identity. The collection
   * must be non-null, and a null value is compared like any other element.
   */
  public static boolean contains(Collection<byte[]> collection, byte[] value) {
    for (byte[] v : collection) {
      if (Bytes.equals(v, value))
        return true;
    }
    return false;
  }
}
