/*
 * Declares the administrative operations a client runs against a cluster: the table lifecycle
 * (create, enable, disable, delete, schema and descriptor changes), per-region actions (close,
 * flush, compact, split, move, assign), balancer and shutdown control, and status queries. Many
 * operations come as String and byte[] overloads naming the same target. Several come as blocking
 * and Async pairs, and the bulk table forms take a regex String or a Pattern. Extending Abortable
 * and Closeable lets an instance be aborted or closed through those types, and it also exposes its
 * HConnection and Configuration.
 */
package org.apache.hadoop.hbase.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Abortable;
import org.apache.hadoop.hbase.ClusterStatus;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.UnknownRegionException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.catalog.CatalogTracker;
import org.apache.hadoop.hbase.ipc.CoprocessorProtocol;
import org.apache.hadoop.hbase.ipc.HMasterInterface;
import org.apache.hadoop.hbase.regionserver.compactions.CompactionRequest;
import org.apache.hadoop.hbase.regionserver.wal.FailedLogCloseException;
import org.apache.hadoop.hbase.util.Pair;

public interface HBaseAdminInterface extends Abortable, Closeable {

	public abstract HConnection getConnection();

	/**
	 * Deprecated. It returns the master RPC interface itself, while isMasterRunning below only
	 * reports whether the master is up, with the same two checked exceptions.
	 */
	@Deprecated
	public abstract HMasterInterface getMaster()
			throws MasterNotRunningException, ZooKeeperConnectionException;

	public abstract boolean isMasterRunning()
			throws MasterNotRunningException, ZooKeeperConnectionException;

	public abstract boolean tableExists(String tableName) throws IOException;

	public abstract boolean tableExists(byte[] tableName) throws IOException;

	public abstract HTableDescriptor[] listTables() throws IOException;

	/**
	 * The Pattern and String overloads select the same kind of match. One takes a compiled Pattern
	 * and the other takes regex text.
	 */
	public abstract HTableDescriptor[] listTables(Pattern pattern)
			throws IOException;

	public abstract HTableDescriptor[] listTables(String regex)
			throws IOException;

	public abstract HTableDescriptor getTableDescriptor(byte[] tableName)
			throws TableNotFoundException, IOException;

	public abstract void createTable(HTableDescriptor desc) throws IOException;

	/**
	 * Pre-split creation comes in two forms. One gives a key range and a region count, and the
	 * other gives explicit split keys. Only the split-key form has an Async counterpart.
	 */
	public abstract void createTable(HTableDescriptor desc, byte[] startKey,
			byte[] endKey, int numRegions) throws IOException;

	public abstract void createTable(HTableDescriptor desc, byte[][] splitKeys)
			throws IOException;

	public abstract void createTableAsync(HTableDescriptor desc, byte[][] splitKeys)
			throws IOException;

	public abstract void deleteTable(final String tableName) throws IOException;

	public abstract void deleteTable(final byte[] tableName) throws IOException;

	/**
	 * The bulk forms select tables by regex or Pattern and return an array of descriptors, unlike
	 * the single-table forms, which return nothing.
	 */
	public abstract HTableDescriptor[] deleteTables(String regex)
			throws IOException;

	public abstract HTableDescriptor[] deleteTables(Pattern pattern)
			throws IOException;

	public abstract void enableTable(final String tableName) throws IOException;

	public abstract void enableTable(final byte[] tableName) throws IOException;

	/**
	 * Each blocking enable and disable has a separate Async method taking the same table name.
	 * Callers choose between them explicitly.
	 */
	public abstract void enableTableAsync(final String tableName) throws IOException;

	public abstract void enableTableAsync(final byte[] tableName) throws IOException;

	public abstract HTableDescriptor[] enableTables(String regex)
			throws IOException;

	public abstract HTableDescriptor[] enableTables(Pattern pattern)
			throws IOException;

	public abstract void disableTableAsync(final String tableName) throws IOException;

	public abstract void disableTableAsync(final byte[] tableName) throws IOException;

	public abstract void disableTable(final String tableName) throws IOException;

	public abstract void disableTable(final byte[] tableName) throws IOException;

	public abstract HTableDescriptor[] disableTables(String regex)
			throws IOException;

	public abstract HTableDescriptor[] disableTables(Pattern pattern)
			throws IOException;

	/**
	 * Enabled, disabled and available are three separate queries, each in String and byte[] forms.
	 */
	public abstract boolean isTableEnabled(String tableName) throws IOException;

	public abstract boolean isTableEnabled(byte[] tableName) throws IOException;

	public abstract boolean isTableDisabled(final String tableName) throws IOException;

	public abstract boolean isTableDisabled(final byte[] tableName) throws IOException;

	public abstract boolean isTableAvailable(final byte[] tableName)
			throws IOException;

	public abstract boolean isTableAvailable(final String tableName)
			throws IOException;

	public abstract Pair<Integer, Integer> getAlterStatus(final byte[] tableName)
			throws IOException;

	public abstract void addColumn(final String tableName,
			HColumnDescriptor column) throws IOException;

	public abstract void addColumn(final byte[] tableName,
			HColumnDescriptor column) throws IOException;

	public abstract void deleteColumn(final String tableName,
			final String columnName) throws IOException;

	public abstract void deleteColumn(final byte[] tableName,
			final byte[] columnName) throws IOException;

	public abstract void modifyColumn(final String tableName,
			HColumnDescriptor descriptor) throws IOException;

	public abstract void modifyColumn(final byte[] tableName,
			HColumnDescriptor descriptor) throws IOException;

	/**
	 * Regions can be closed four ways. By full region name, as String or byte[], together with a
	 * server name. By encoded name, which is the only form returning a boolean. Or by ServerName
	 * and HRegionInfo.
	 */
	public abstract void closeRegion(final String regionname,
			final String serverName) throws IOException;

	public abstract void closeRegion(final byte[] regionname,
			final String serverName) throws IOException;

	public abstract boolean closeRegionWithEncodedRegionName(
			final String encodedRegionName, final String serverName)
			throws IOException;

	public abstract void closeRegion(final ServerName sn, final HRegionInfo hri)
			throws IOException;

	/**
	 * The argument may name either a table or a single region, as the parameter name says.
	 * InterruptedException is declared alongside IOException.
	 */
	public abstract void flush(final String tableNameOrRegionName)
			throws IOException, InterruptedException;

	public abstract void flush(final byte[] tableNameOrRegionName)
			throws IOException, InterruptedException;

	/**
	 * compact and majorCompact share the same shape: a table or region name, optionally narrowed
	 * to one column family.
	 */
	public abstract void compact(final String tableNameOrRegionName)
			throws IOException, InterruptedException;

	public abstract void compact(final byte[] tableNameOrRegionName)
			throws IOException, InterruptedException;

	public abstract void compact(final String tableNameOrRegionName,
			final String columnfamily) throws IOException,
			InterruptedException;

	public abstract void compact(final byte[] tableNameOrRegionName,
			final byte[] columnFamily) throws IOException,
			InterruptedException;

	public abstract void majorCompact(final String tableNameOrRegionName)
			throws IOException, InterruptedException;

	public abstract void majorCompact(final byte[] tableNameOrRegionName)
			throws IOException, InterruptedException;

	public abstract void majorCompact(final String tableNameOrRegionName,
			final String columnFamily) throws IOException,
			InterruptedException;

	public abstract void majorCompact(final byte[] tableNameOrRegionName,
			final byte[] columnFamily) throws IOException,
			InterruptedException;

	/**
	 * Both arguments are raw bytes: an encoded region name and a destination server name. Unlike
	 * assign and unassign, no IOException is declared here.
	 */
	public abstract void move(final byte[] encodedRegionName,
			final byte[] destServerName) throws UnknownRegionException,
			MasterNotRunningException, ZooKeeperConnectionException;

	public abstract void assign(final byte[] regionName)
			throws MasterNotRunningException, ZooKeeperConnectionException,
			IOException;

	/**
	 * The force flag is passed through for the caller to decide. The region is named the same way
	 * as in assign.
	 */
	public abstract void unassign(final byte[] regionName, final boolean force)
			throws MasterNotRunningException, ZooKeeperConnectionException,
			IOException;

	/**
	 * Deprecated in favour of setBalancerRunning, which adds a synchronous flag. Both return a
	 * boolean.
	 */
	@Deprecated
	public abstract boolean balanceSwitch(final boolean b)
			throws MasterNotRunningException, ZooKeeperConnectionException;

	public abstract boolean setBalancerRunning(boolean on, boolean synchronous)
			throws MasterNotRunningException, ZooKeeperConnectionException;

	public abstract boolean balancer() throws MasterNotRunningException,
			ZooKeeperConnectionException;

	public abstract void split(final String tableNameOrRegionName)
			throws IOException, InterruptedException;

	public abstract void split(final byte[] tableNameOrRegionName)
			throws IOException, InterruptedException;

	/**
	 * The split overloads optionally take an explicit splitPoint, as String or byte[].
	 */
	public abstract void split(final String tableNameOrRegionName,
			final String splitPoint) throws IOException,
			InterruptedException;

	public abstract void split(final byte[] tableNameOrRegionName,
			final byte[] splitPoint) throws IOException,
			InterruptedException;

	public abstract void modifyTable(final byte[] tableName,
			HTableDescriptor htd) throws IOException;

	/**
	 * The caller supplies the CatalogTracker used for the lookup. The result pairs the region with
	 * its hosting server.
	 */
	public abstract Pair<HRegionInfo, ServerName> getRegion(
			final byte[] regionName, final CatalogTracker ct)
			throws IOException;

	public abstract void shutdown() throws IOException;

	public abstract void stopMaster() throws IOException;

	/**
	 * The target region server is named by a single host-and-port string.
	 */
	public abstract void stopRegionServer(final String hostnamePort)
			throws IOException;

	public abstract ClusterStatus getClusterStatus() throws IOException;

	public abstract Configuration getConfiguration();

	public abstract List<HRegionInfo> getTableRegions(
			final byte[] tableName) throws IOException;

	public abstract void close() throws IOException;

	public abstract HTableDescriptor[] getTableDescriptors(
			List<String> tableNames) throws IOException;

	/**
	 * Returns a byte[][] and, besides IOException, declares FailedLogCloseException.
	 */
	public abstract byte[][] rollHLogWriter(String serverName)
			throws IOException, FailedLogCloseException;

	public abstract String[] getMasterCoprocessors();

	public abstract CompactionRequest.CompactionState getCompactionState(String tableNameOrRegionName)
			throws IOException, InterruptedException;

	public abstract CompactionRequest.CompactionState getCompactionState(byte[] tableNameOrRegionName)
			throws IOException, InterruptedException;

	/**
	 * Unlike the table-level coprocessorProxy, this form takes no row and only the protocol class.
	 */
	public abstract <T extends CoprocessorProtocol> T coprocessorProxy(
			Class<T> protocol);

}
