/*
 * Recreates a table whose descriptor carries index metadata for two columns of family "f", writes
 * rows parsed from the arguments, then runs one match query on the title field and prints each hit
 * and the total. The metadata is attached to the descriptor before createTable, so the table is
 * created with it already set. The table and admin are closed only after the search.
 */
package org.apache.hadoop.hbase.search.example;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.coprocessor.search.IndexSearcherClient;
import org.apache.hadoop.hbase.search.IndexAnalyzerNames;
import org.apache.hadoop.hbase.search.IndexMetadata;
import org.apache.hadoop.hbase.search.IndexMetadata.IndexFieldMetadata;
import org.apache.hadoop.hbase.search.IndexMetadata.IndexFieldType;
import org.apache.hadoop.hbase.search.IndexMetadata.IndexedHBaseColumn;
import org.apache.hadoop.hbase.search.IndexSearchResponse;
import org.apache.hadoop.hbase.search.IndexSearcher;
import org.apache.hadoop.hbase.search.IndexUtils;
import org.apache.hadoop.hbase.search.query.expression.MatchQueryExpression;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Against a running host: drops and creates the table "example_books" with a tokenized text field
 * "title" and an INT field "year", writes the rows given as "id,year,title", and prints the hits of
 * a search of the titles for the query.
 * <p>
 * Usage: IndexSearchExample query id,year,title...
 */
public class IndexSearchExample {
  private static final byte[] TABLE = Bytes.toBytes("example_books");
  private static final byte[] F = Bytes.toBytes("f");

  public static void main(String[] args) throws Throwable {
    Configuration conf = HBaseConfiguration.create();
    HBaseAdmin admin = new HBaseAdmin(conf);
    // A table must be disabled before it can be deleted; any rows from an earlier run are dropped
    // here.
    if (admin.tableExists(TABLE)) {
      admin.disableTable(TABLE);
      admin.deleteTable(TABLE);
    }
    IndexMetadata metadata = new IndexMetadata();
    metadata.setSearchMode(IndexSearcher.SearchMode.NearRealTime);
    metadata.addFieldMetadata(field("title", IndexFieldType.STRING,
        IndexAnalyzerNames.STANDARD_ANALYZER));
    metadata.addFieldMetadata(field("year", IndexFieldType.INT, null));
    HTableDescriptor desc = new HTableDescriptor(TABLE);
    desc.addFamily(new HColumnDescriptor(F));
    IndexUtils.setIndexMetadata(desc, metadata);
    admin.createTable(desc);

    HTable table = new HTable(conf, TABLE);
    // Argument 0 is the query, so rows start at index 1; a row with fewer than three comma parts
    // throws ArrayIndexOutOfBoundsException, and a non-numeric year throws NumberFormatException.
    for (int i = 1; i < args.length; i++) {
      // The limit of 3 keeps commas inside the title: "7,1999,War, Peace" gives id "7", year
      // "1999" and title "War, Peace".
      String[] row = args[i].split(",", 3);
      Put put = new Put(Bytes.toBytes(row[0]));
      // The year is stored as a four-byte int, which Bytes.toInt reads back when the hits are
      // printed.
      put.add(F, Bytes.toBytes("year"), Bytes.toBytes(Integer.parseInt(row[1])));
      put.add(F, Bytes.toBytes("title"), Bytes.toBytes(row[2]));
      table.put(put);
    }

    IndexSearchResponse response = new IndexSearcherClient(table).search(
        new MatchQueryExpression("title", args[0]), 0, 10, null);
    for (IndexSearchResponse.IndexableRecord record : response.getRecords()) {
      System.out.println(record.getId() + ": title="
          + Bytes.toString(record.getResult().getValue(F, Bytes.toBytes("title"))) + ", year="
          + Bytes.toInt(record.getResult().getValue(F, Bytes.toBytes("year"))));
    }
    System.out.println("total hits: " + response.getTotalHits());
    table.close();
    admin.close();
  }

  /**
   * Each field indexes the column of family "f" whose qualifier equals the field name, and is both
   * indexed and stored.
   */
  private static IndexFieldMetadata field(String name, IndexFieldType type, String analyzer) {
    IndexFieldMetadata field = new IndexFieldMetadata();
    field.setName(Bytes.toBytes(name));
    field.setType(type);
    field.setIndexed(true);
    field.setStored(true);
    // A null analyzer leaves the field untokenized, as for "year"; "title" gets the standard
    // analyzer and is tokenized.
    field.setTokenized(analyzer != null);
    field.setAnalyzerMetadataName(analyzer);
    IndexedHBaseColumn column = new IndexedHBaseColumn(F);
    column.addQualifierName(Bytes.toBytes(name));
    field.addIndexedHBaseColumn(column);
    return field;
  }
}
