/*
 * Holds table name and Scan pairs in insertion order and lets callers iterate over them, each pair
 * kept in a TableInputConf whose fields cannot change after construction.
 */
package org.apache.hadoop.hbase.mapreduce;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.hbase.client.Scan;

@InterfaceAudience.Public
public class MultiTableInputCollection implements Iterable<MultiTableInputCollection.TableInputConf> {

	static class TableInputConf {
		private final String tableName;
		private final Scan scan;

		/**
		 * Both fields stay null with this constructor.
		 */
		public TableInputConf() {
			this(null, null);
		}

		public TableInputConf(String tableName, Scan scan) {
			this.tableName = tableName;
			this.scan = scan;
		}

		public String getTableName() {
			return tableName;
		}

		public Scan getScan() {
			return scan;
		}
	}

	private final ArrayList<TableInputConf> tables = new ArrayList<>();

	/**
	 * Nothing is checked, so null values and repeated table names each become a separate entry.
	 */
	public void add(String tableName, Scan scan) {
		TableInputConf tic = new TableInputConf(tableName, scan);
		tables.add(tic);
	}

	@Override
	public Iterator<TableInputConf> iterator() {
		// The list's own iterator is returned, so its remove() deletes entries from this
		// collection.
		return tables.iterator();
	}

	public boolean isEmpty() {
		return tables.isEmpty();
	}

}
