/*
 * Declares the client-side contract for one table: reads through get, exists and scanners, writes
 * through put, delete, check-and-mutate, mutateRow, append and increment, a client-side write
 * buffer governed by the auto-flush and buffer-size settings, row locks, coprocessor calls, and
 * lookups of region locations and key ranges. Instances come from HTableInterfaceFactoryEx and are
 * handed back to its release method. Extending Closeable lets the table be closed through that
 * type, and close is redeclared here with IOException.
 */
package org.apache.hadoop.hbase.client;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HServerAddress;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.ipc.CoprocessorProtocol;
import org.apache.hadoop.hbase.util.Pair;

public interface AbstractHTableInterface extends Closeable {

	public abstract byte[] getTableName();

	public abstract Configuration getConfiguration();

	public abstract HTableDescriptor getTableDescriptor() throws IOException;

	public abstract boolean exists(Get get) throws IOException;

	/**
	 * Two batch forms: this one fills an array the caller supplies and returns nothing, while the
	 * next returns its own Object[]. Both can throw InterruptedException, so callers must deal
	 * with thread interruption as well as I/O failure.
	 */
	public abstract void batch(List<? extends Row> actions, Object[] results)
			throws IOException, InterruptedException;

	public abstract Object[] batch(List<? extends Row> actions)
			throws IOException, InterruptedException;

	public abstract Result get(Get get) throws IOException;

	public abstract Result[] get(List<Get> gets) throws IOException;

	public abstract Result getRowOrBefore(byte[] row, byte[] family)
			throws IOException;

	public abstract ResultScanner getScanner(Scan scan) throws IOException;

	public abstract ResultScanner getScanner(byte[] family) throws IOException;

	public abstract ResultScanner getScanner(byte[] family, byte[] qualifier)
			throws IOException;

	public abstract void put(Put put) throws IOException;

	public abstract void put(List<Put> puts) throws IOException;

	/**
	 * The check takes row, family, qualifier and expected value as separate arguments. The Put or
	 * Delete applied on success is passed alongside them, and the boolean result reports the
	 * outcome to the caller.
	 */
	public abstract boolean checkAndPut(byte[] row, byte[] family,
			byte[] qualifier, byte[] value, Put put) throws IOException;

	public abstract void delete(Delete delete) throws IOException;

	public abstract void delete(List<Delete> deletes) throws IOException;

	public abstract boolean checkAndDelete(byte[] row, byte[] family,
			byte[] qualifier, byte[] value, Delete delete) throws IOException;

	public abstract void mutateRow(RowMutations rm) throws IOException;

	public abstract Result append(Append append) throws IOException;

	public abstract Result increment(Increment increment) throws IOException;

	public abstract long incrementColumnValue(byte[] row, byte[] family,
			byte[] qualifier, long amount) throws IOException;

	/**
	 * Same as the overload above, with an extra writeToWAL flag that the caller chooses.
	 */
	public abstract long incrementColumnValue(byte[] row, byte[] family,
			byte[] qualifier, long amount, boolean writeToWAL)
			throws IOException;

	/**
	 * isAutoFlush, setAutoFlush, the write-buffer size accessors, getWriteBuffer and flushCommits
	 * together control buffered puts. setWriteBufferSize and flushCommits can fail with
	 * IOException, but setAutoFlush cannot.
	 */
	public abstract boolean isAutoFlush();

	public abstract void flushCommits() throws IOException;

	public abstract void close() throws IOException;

	/**
	 * The RowLock returned here is the handle that must later be passed to unlockRow.
	 */
	public abstract RowLock lockRow(byte[] row) throws IOException;

	public abstract void unlockRow(RowLock rl) throws IOException;

	public abstract <T extends CoprocessorProtocol> T coprocessorProxy(
			Class<T> protocol, byte[] row);

	/**
	 * The row range runs from startKey to endKey, and the results map is keyed by byte[]. Arrays
	 * use identity equality, so a lookup with a newly built key matches only if the returned map
	 * compares contents. Throwable is declared, so callers must catch it.
	 */
	public abstract <T extends CoprocessorProtocol, R> Map<byte[], R> coprocessorExec(
			Class<T> protocol, byte[] startKey, byte[] endKey,
			Batch.Call<T, R> callable) throws IOException, Throwable;

	public abstract <T extends CoprocessorProtocol, R> void coprocessorExec(
			Class<T> protocol, byte[] startKey, byte[] endKey,
			Batch.Call<T, R> callable, Batch.Callback<R> callback)
			throws IOException, Throwable;

	public abstract HRegionLocation getRegionLocation(final String row)
			throws IOException;

	public abstract HRegionLocation getRegionLocation(final byte[] row)
			throws IOException;

	public abstract HRegionLocation getRegionLocation(final byte[] row,
			boolean reload) throws IOException;

	public abstract HConnection getConnection();

	public abstract int getScannerCaching();

	public abstract void setScannerCaching(int scannerCaching);

	public abstract byte[][] getStartKeys() throws IOException;

	public abstract byte[][] getEndKeys() throws IOException;

	public abstract Pair<byte[][], byte[][]> getStartEndKeys()
			throws IOException;

	/**
	 * getRegionsInfo gives server addresses as HServerAddress, while getRegionLocations gives
	 * ServerName values in an ordered NavigableMap.
	 */
	public abstract Map<HRegionInfo, HServerAddress> getRegionsInfo()
			throws IOException;

	public abstract NavigableMap<HRegionInfo, ServerName> getRegionLocations()
			throws IOException;

	/**
	 * Takes the same Map type that getRegionsInfo and deserializeRegionInfo return, so the output
	 * of either can be passed straight in. serializeRegionInfo and deserializeRegionInfo are the
	 * write and read halves over DataOutput and DataInput.
	 */
	public abstract void prewarmRegionCache(
			Map<HRegionInfo, HServerAddress> regionMap);

	public abstract void serializeRegionInfo(DataOutput out)
			throws IOException;

	public abstract Map<HRegionInfo, HServerAddress> deserializeRegionInfo(
			DataInput in) throws IOException;

	public abstract void setAutoFlush(boolean autoFlush);

	public abstract void setAutoFlush(boolean autoFlush,
			boolean clearBufferOnFail);

	public abstract long getWriteBufferSize();

	public abstract void setWriteBufferSize(long writeBufferSize)
			throws IOException;

	public abstract ArrayList<Put> getWriteBuffer();

	public abstract void clearRegionCache();

	public abstract void setOperationTimeout(int operationTimeout);

	public abstract int getOperationTimeout();

	public abstract ExecutorService getPool();

	public abstract List<HRegionLocation> getRegionsInRange(byte[] startKey,
			byte[] endKey) throws IOException;

}
