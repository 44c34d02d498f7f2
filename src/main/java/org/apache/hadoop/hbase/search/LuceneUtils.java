package org.apache.hadoop.hbase.search;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NRTCachingDirectory;

/**
 * Opens the Lucene directories of a region's index on the region's FileSystem, at the region's
 * index path (IndexUtils.getRegionIndexPath) or at a given path.
 */
public class LuceneUtils {

  private LuceneUtils() {
  }

  public static Directory createDirectory(final HRegion region) throws IOException {
    return createDirectory(region, IndexUtils.getRegionIndexPath(region));
  }

  /**
   * Creates the folder when it is missing.
   */
  public static Directory createDirectory(final HRegion region, String path) throws IOException {
    FileSystem fs = region.getFilesystem();
    Path indexPath = new Path(path);
    if (!fs.exists(indexPath) && !fs.mkdirs(indexPath)) {
      throw new IOException("Failed to create the index directory[" + path + "]!");
    }
    return new FileSystemDirectory(fs, indexPath);
  }

  public static Directory createCachingDirectory(final HRegion region) throws IOException {
    return createCachingDirectory(region, IndexUtils.getRegionIndexPath(region));
  }

  /**
   * Keeps newly flushed (and small merged) segments in memory until they are committed; at most
   * "hregion.index.max.cache.size" MB are cached, and so is the largest cached segment.
   */
  public static Directory createCachingDirectory(final HRegion region, String path)
      throws IOException {
    double maxCacheSize = region.getConf().getInt("hregion.index.max.cache.size", 0);
    return new NRTCachingDirectory(createDirectory(region, path), maxCacheSize, maxCacheSize);
  }

  /**
   * The directory at an existing path, or null when the path does not exist.
   */
  public static Directory getDirectory(final HRegion region, String path) throws IOException {
    FileSystem fs = region.getFilesystem();
    Path indexPath = new Path(path);
    if (!fs.exists(indexPath)) {
      return null;
    }
    return new FileSystemDirectory(fs, indexPath);
  }
}
