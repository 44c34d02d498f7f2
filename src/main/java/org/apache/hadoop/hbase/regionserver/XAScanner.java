/*
 * Declares a scanner whose next call fills a list the caller supplies, and which the caller closes
 * when done.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.KeyValue;

public interface XAScanner {
	
	public boolean next(List<KeyValue> kvs) throws IOException;
	
	public void close() throws IOException;

}
