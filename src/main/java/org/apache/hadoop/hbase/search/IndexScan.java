package org.apache.hadoop.hbase.search;

import org.apache.hadoop.hbase.client.Scan;

/**
 * Names the columns a search returns with each hit: the families and qualifiers added to it, as
 * on a Scan. A family added whole returns all its columns.
 */
public class IndexScan extends Scan {
}
