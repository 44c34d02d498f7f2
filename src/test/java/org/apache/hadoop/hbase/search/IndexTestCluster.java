package org.apache.hadoop.hbase.search;

import java.io.File;
import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.coprocessor.search.IndexSearcherProtocol;
import org.apache.hadoop.hbase.search.IndexMetadata.IndexFieldMetadata;
import org.apache.hadoop.hbase.search.IndexMetadata.IndexedHBaseColumn;
import org.apache.hadoop.hbase.search.query.expression.QueryExpression;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Test helper: a mini ZooKeeper plus a one-server mini HBase cluster on the local file system,
 * with the coprocessors and host stand-ins of conf/hbase-site.xml and the region indexes under the
 * test data folder; tables with one family whose descriptor may carry index metadata; searches on
 * one region's endpoint.
 */
public class IndexTestCluster {
  public static final byte[] FAMILY = Bytes.toBytes("f");

  private final HBaseTestingUtility util = new HBaseTestingUtility() {
    @Override
    public Path getDefaultRootDirPath() throws IOException {
      return new Path(dataDir("hbase").toURI().toString());
    }
  };

  private File dataDir(String name) {
    return new File(util.getDataTestDir(name).toString()).getAbsoluteFile();
  }

  public void start() throws Exception {
    util.getConfiguration().set("hregion.index.path", dataDir("index").getPath());
    // No web UIs, so a host or another test running on this machine cannot take their ports.
    util.getConfiguration().setInt("hbase.master.info.port", -1);
    util.getConfiguration().setInt("hbase.regionserver.info.port", -1);
    util.startMiniZKCluster();
    util.startMiniHBaseCluster(1, 1);
  }

  public void stop() throws Exception {
    util.shutdownMiniHBaseCluster();
    util.shutdownMiniZKCluster();
  }

  public HBaseTestingUtility getUtil() {
    return util;
  }

  /**
   * Index metadata of stored, untokenized STRING fields, each over the FAMILY column of its name.
   */
  public static IndexMetadata metadata(IndexSearcher.SearchMode mode, String... fields) {
    IndexMetadata metadata = new IndexMetadata();
    metadata.setSearchMode(mode);
    for (String name : fields) {
      IndexFieldMetadata field = new IndexFieldMetadata();
      field.setName(Bytes.toBytes(name));
      field.setIndexed(true);
      field.setStored(true);
      IndexedHBaseColumn column = new IndexedHBaseColumn(FAMILY);
      column.addQualifierName(Bytes.toBytes(name));
      field.addIndexedHBaseColumn(column);
      metadata.addFieldMetadata(field);
    }
    return metadata;
  }

  /**
   * Creates a table of FAMILY, split at the given keys; a null metadata makes a table without an
   * index.
   */
  public HTable createTable(String name, IndexMetadata metadata, byte[]... splitKeys)
      throws IOException {
    HTableDescriptor desc = new HTableDescriptor(name);
    desc.addFamily(new HColumnDescriptor(FAMILY));
    if (metadata != null) {
      IndexUtils.setIndexMetadata(desc, metadata);
    }
    util.getHBaseAdmin().createTable(desc, splitKeys.length == 0 ? null : splitKeys);
    return new HTable(util.getConfiguration(), name);
  }

  /**
   * The top 10 hits of the region that holds the row, found by its IndexSearcherEndpoint.
   */
  public static IndexSearchResponse search(HTable table, String row, QueryExpression query,
      IndexScan scan) throws IOException {
    return table.coprocessorProxy(IndexSearcherProtocol.class, Bytes.toBytes(row)).search(query,
      10, null, scan);
  }
}
