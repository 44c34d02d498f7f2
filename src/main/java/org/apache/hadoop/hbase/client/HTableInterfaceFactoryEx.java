/*
 * Declares a factory that builds AbstractHTableInterface instances from a Configuration or an
 * HConnection, with or without a caller-supplied ExecutorService, and takes each back through
 * releaseHTableInterface, which may throw IOException.
 */
package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;

public interface HTableInterfaceFactoryEx {

	public abstract AbstractHTableInterface createHTableInterface(
			Configuration config, byte[] tableName);

	public abstract AbstractHTableInterface createHTableInterface(
			Configuration config, byte[] tableName, ExecutorService pool);

	public abstract AbstractHTableInterface createHTableInterface(
			byte[] tableName, HConnection connection, ExecutorService pool);

	public abstract void releaseHTableInterface(AbstractHTableInterface table)
			throws IOException;
}
