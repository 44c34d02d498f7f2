/*
 * Mirrors a registry of clusters and partition tables, held in ZooKeeper on a meta cluster, into
 * two in-memory maps. When an HMaster is given, it also keeps this cluster's local segment HTables
 * in line with that registry. run() calls reset() until one full scan succeeds, marks the service
 * available, then idles until stopped. reset() opens a fresh ZooKeeperWatcher, registers the
 * watcher inner classes, and reconciles both maps with the current ZooKeeper listings; after that,
 * the watchers apply later changes under the same map locks. Once a registered cluster's address
 * matches this master's cluster key, that cluster becomes "ours", and segment tables named
 * table_cluster are created, altered, enabled, disabled or deleted through HBaseAdmin and HMaster.
 */
package org.apache.hadoop.hbase.partition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Abortable;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.Stoppable;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.MetaScanner;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.master.HMaster;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Sleeper;
import org.apache.hadoop.hbase.util.Writables;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperListener;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.zookeeper.KeeperException;

/**
 * Runs as its own thread and passes itself as the Abortable to each ZooKeeperWatcher, so ZooKeeper
 * failures reach abort(); the stopped flag ends every loop here.
 */
public class Partition extends Thread implements Abortable, Stoppable {
	
	private static final Log LOG = LogFactory.getLog(Partition.class);
	
	/**
	 * Null in the client constructor, which makes isOurClusterInPartitionService() false and so
	 * turns off all segment-table work.
	 */
	private final HMaster master; 
	private HConnection connection;
	private HBaseAdmin admin;
	private final Configuration conf;
	/**
	 * Key in clusterMap whose address matched ourClusterKey; null until such a cluster is added
	 * and set back to null when it is removed.
	 */
	private String ourClusterName;
	/**
	 * Null in client mode, so addCluster never picks a cluster as ours there.
	 */
	private String ourClusterKey;
	
	// Sorted maps that client threads may read while the ZooKeeper event thread changes them.
	private Map<String, PartitionCluster> clusterMap = new ConcurrentSkipListMap<String, PartitionCluster>();
	private Map<String, PartitionTable> tableMap = new ConcurrentSkipListMap<String, PartitionTable>();
	/**
	 * Replaced on every reset(); zkHelper is rebuilt around each new watcher.
	 */
	private ZooKeeperWatcher zookeeper;
	private PartitionZookeeper zkHelper;
	
	private volatile boolean stopped = false;
	/**
	 * Set once, after the first successful reset(), and never cleared; together with stopped it
	 * decides isAvailable().
	 */
	private volatile boolean hasFinishedInit = false;
	private volatile boolean aborted = false;
	
	/**
	 * Segment table name for a partition table on a cluster, e.g. ("orders", "c1") gives
	 * "orders_c1"; null if either argument is null.
	 */
	public static String getHTableName(String table, String cluster) {
		if (table != null && cluster != null) {
			return table + "_" + cluster;
		} else {
			return null;
		}
	}
	
	/**
	 * Inverse of getHTableName: ("orders_c1", "c1") strips the suffix and its underscore to give
	 * "orders"; ("orders_c2", "c1") or any null argument gives null. Only the suffix is checked,
	 * so table names may contain underscores.
	 */
	public static String getPTableName(String htable, String cluster) {
		if (htable != null && cluster != null 
				&& htable.endsWith("_" + cluster)) {
			return htable.substring(0, htable.length() - cluster.length() - 1);
		} else {
			return null;
		}
	}
	
	// In client
	public Partition(Configuration metaClusterConf) {
		// Client mode: no master, connection or admin, so only the two maps are maintained.
		this.master = null;
		this.connection = null;
		this.admin = null;
		
		// Copied so the session-timeout override below does not change the caller's Configuration.
		this.conf = new Configuration(metaClusterConf);
		int timeout = conf.getInt(
				"hbase.partition.zookeeper.session.timeout", 0);
		// A positive value replaces the ZooKeeper session timeout for the meta cluster connection;
		// the default 0 keeps the inherited setting.
		if (timeout > 0) {
			conf.setInt("zookeeper.session.timeout", timeout);
		}
		
		this.ourClusterKey = null;
	}
	
	// In master
	public Partition(Configuration metaClusterConf,  
			HMaster master, Configuration conf) 
					throws ZooKeeperConnectionException {
		this.master = master;
		// The connection comes from conf (the local cluster), while this.conf points at the meta
		// cluster registry.
		this.connection = HConnectionManager.getConnection(conf);
		this.admin = null;
		
		this.conf = new Configuration(metaClusterConf);
		int timeout = this.conf.getInt(
				"hbase.partition.zookeeper.session.timeout", 0);
		if (timeout > 0) {
			this.conf.setInt("zookeeper.session.timeout", timeout);
		}
		
		// Built from the master's own configuration and later compared against each registered
		// cluster's address.
		this.ourClusterKey = ZKUtil.getZooKeeperClusterKey(
				master.getConfiguration());
		LOG.info("Our cluster key: " + this.ourClusterKey);
	}
	
	public boolean isAvailable() {
		return (!stopped && hasFinishedInit);
	}
	
	public PartitionZookeeper getZKHelper() {
		return this.zkHelper;
	}
	
	/**
	 * Retries reset() until it succeeds or stop() is called, then keeps the thread alive;
	 * ZooKeeper events arrive on the watcher's thread, not this one. On exit it closes the
	 * watcher, admin and connection.
	 */
	@Override
	public void run() {
		try {
			// No pause between attempts: each failed reset() returns false and the loop tries
			// again at once.
			while (!stopped) {
				if (reset()) {
					break;
				}
			}
			hasFinishedInit = true;
			
			// Wakes every 1000 ms, or sooner once this Stoppable reports stopped, so shutdown is
			// noticed within about a second.
			Sleeper sleeper = new Sleeper(1000, this); 
			while (!stopped) {
				sleeper.sleep();
			}
		} catch (Exception e) {
			LOG.error("Unhandled exception. " +
					"Start shutting down partition service.", e);
			// Sets stopped, so isAvailable() turns false and the finally block releases resources.
			stop("Abort");
		} finally {
			if (zookeeper != null) {
				zookeeper.close();
				zookeeper = null;
			}
			// Both hold a count on the shared connection; closing them gives it back.
			try {
				if (admin != null) {
					admin.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
				LOG.warn("Failed to close the connection to HBase", e);
			}
		}
	}
	
	/**
	 * Returns true only when the watcher is connected and both scans finish; any failure returns
	 * false so the caller retries. A single table or cluster that fails to load is logged and
	 * skipped and does not make reset() fail. The admin is created once, from the local
	 * connection's configuration, and is kept across resets.
	 */
	private boolean reset() {
		try {
			if (master != null && admin == null) {
				try {
					this.admin = new HBaseAdmin(connection.getConfiguration());
				} catch (MasterNotRunningException e) {
					LOG.error("Failed to create HBaseAdmin", e);
					return false;
				} catch (ZooKeeperConnectionException e) {
					LOG.error("Failed to create HBaseAdmin", e);
					return false;
				}
			}
			
			// Closing the previous watcher first stops its listeners from acting on the maps
			// alongside the new ones.
			if (zookeeper != null) {
				zookeeper.close();
				zookeeper = null;
			}
			
			LOG.info("Trying to connect to ZooKeeper");
			try {
				zookeeper = new ZooKeeperWatcher(conf, 
						"connection to meta cluster", this, true);
			} catch (ZooKeeperConnectionException e) {
				LOG.error("Could not connect to meta cluster: ", e);
				return false;
			} catch (IOException e) {
				LOG.error("Could not connect to meta cluster: ", e);
				return false;
			}
			
			zkHelper = new PartitionZookeeper(zookeeper);
			
			LOG.info("Start scanning partition tables");
			// Holding tableMap keeps watcher callbacks, which lock the same object, from
			// interleaving with the rescan. Listeners are registered before listing, so events
			// fired by the new watches find them in place.
			synchronized (tableMap) {
				zkHelper.registerListener(new TablesWatcher(zookeeper));
				zkHelper.registerListener(new TableStateWatcher(zookeeper));
				zkHelper.registerListener(new TableDescWatcher(zookeeper));
				
				List<String> tables = zkHelper.listTablesAndWatch();
				for (String table : tables) {
					try {
						LOG.info("Found partition table '" + table + "'");
						addTable(table);
					} catch (KeeperException e) {
						LOG.error("Failed to add partition table '"
								+ table + "'", e);
					} catch (IOException e) {
						LOG.error("Failed to add partition table '"
								+ table + "'", e);
					}
				}
				
				// Iterate over a copy, removeTable modifies tableMap
				for (String table : new ArrayList<String>(tableMap.keySet())) {
					// Drops entries that ZooKeeper no longer lists; on the first run the map is
					// empty, so nothing is removed.
					if (!tables.contains(table)) {
						LOG.info("Remove out-dated partition table '"
								+ table + "'");
						removeTable(table);
					}
				}
			}
			
			LOG.info("Start scanning clusters");
			synchronized (clusterMap) {
				zkHelper.registerListener(new ClustersWatcher(zookeeper));
				
				List<String> clusters = zkHelper.listClustersAndWatch();
				for (String cluster : clusters) {
					try {
						LOG.info("Found cluster '" + cluster + "'");
						addCluster(cluster);
					} catch (KeeperException e) {
						LOG.error("Failed to add cluster '" 
								+ cluster + "'", e);
					}
				}
				
				// Iterate over a copy, removeCluster modifies clusterMap
				for (String cluster : new ArrayList<String>(clusterMap.keySet())) {
					if (!clusters.contains(cluster)) {
						LOG.info("Remove out-dated cluster '"
								+ cluster + "'");
						removeCluster(cluster);
					}
				}
			}
			return true;
		} catch (Exception e) {
			LOG.error("Failed to initialize zookeeper connection", e);
			return false;
		}
	}
	
	/**
	 * Arrays are copies taken from the concurrent map, in ascending key order.
	 */
	public PartitionCluster[] listClusters() {
		return clusterMap.values().toArray(
				new PartitionCluster[0]);
	}
	
	public PartitionTable[] listTables() {
		return tableMap.values().toArray(
				new PartitionTable[0]);
	}
	
	/**
	 * Null gives null. An empty name asks for the default: our cluster if one is known, otherwise
	 * the first cluster in key order, otherwise null. Example: with clusters "a" and "b" and no
	 * cluster of ours, "" returns "a".
	 */
	public PartitionCluster getCluster(String cluster) {
		if (cluster == null) {
			return null;
		} else if (cluster.isEmpty()) {
			synchronized (clusterMap) {
				if (this.ourClusterName != null) {
					LOG.debug("Return our cluster for default cluster");
					return clusterMap.get(this.ourClusterName);
				} else if (!clusterMap.isEmpty()) {
					LOG.debug("Return first cluster for default cluster");
					return clusterMap.values().iterator().next();
				} else {
					return null;
				}
			}
		} else {
			return clusterMap.get(cluster);
		}
	}
	
	public PartitionTable getTable(String table) {
		return tableMap.get(table);
	}
	
	public boolean existsTable(String table) {
		return tableMap.containsKey(table);
	}
	
	/**
	 * Reads the address and peer map, then stores or replaces the entry. If no cluster is ours yet
	 * and this address matches our key, it becomes ours, the whole cluster cache is cleared, and
	 * the segment tables are reconciled while tableMap is held inside the caller's clusterMap
	 * lock.
	 */
	private void addCluster(String cluster) throws KeeperException {
		String address = zkHelper.getClusterAddress(cluster);
		LOG.debug("New cluster '" + cluster + "' address: " + address);
		
		Map<String, String> peers = 
				zkHelper.listClusterPeersAndWatch(cluster);
		LOG.debug("New cluster '" + cluster + "' peers: ");

		clusterMap.put(cluster, new PartitionCluster(
				cluster, address, peers));
		LOG.debug("Cluster added: " + cluster + " -> " + address);
		
		if (ourClusterName == null && ourClusterKey != null 
				&& equalsToOurClusterKey(address)) {
			LOG.info("Our cluster is now in service");
			ourClusterName = cluster;
			connection.clearClusterCache("");
			
			synchronized (tableMap) {
				checkExistingPTables();
				checkExistingHTables();
			}
		}
	}
	
	/**
	 * Drops the cluster and its cached locations; losing our own cluster also clears the whole
	 * cache, but segment tables are left in place.
	 */
	private void removeCluster(String cluster) {
		clusterMap.remove(cluster);
		if (connection != null) {
			connection.clearClusterCache(cluster);
		}
		LOG.debug("Cluster removed: " + cluster);
		
		if (ourClusterName != null && ourClusterName.equals(cluster)) {
			LOG.info("Our cluster is now out of service");
			ourClusterName = null;
			connection.clearClusterCache("");
		}
	}
	
	/**
	 * Tries an exact string match first. Otherwise both keys are split with
	 * ZKUtil.transformClusterKey into quorum, client port and znode parent; every part after the
	 * quorum must match, and the two quorums must hold the same hosts in any order. Example:
	 * "zk1,zk2:2181:/hbase" and "zk2,zk1:2181:/hbase" match after sorting. An IOException leaves
	 * the result false.
	 */
	private boolean equalsToOurClusterKey(String address) {
		// This is only a quick way to verify the address
		// The risk is that different machines use the same
		// hbase cluster (lots of registration addresses)
		// but self-defined base routine (not /hbase)
		
		boolean eq = ourClusterKey.equals(address);
		if (!eq) {
			try {
				String[] ourKeyParts = ZKUtil.transformClusterKey(ourClusterKey);
				String[] otherKeyParts = ZKUtil.transformClusterKey(address);
				
				boolean partsEq = true;
				for (int i = 1; i < ourKeyParts.length; i++) {
					if (!ourKeyParts[i].equals(otherKeyParts[i])) {
						partsEq = false;
						break;
					}
				}
				
				if (partsEq) {
					String[] ourZkServers = ourKeyParts[0].split(",");
					String[] otherZkServers = otherKeyParts[0].split(",");
					// Quorums of different sizes never match; equal-size lists are sorted so host
					// order does not matter.
					if (ourZkServers.length == otherZkServers.length) {
						Arrays.sort(ourZkServers);
						Arrays.sort(otherZkServers);
						
						boolean serversEq = true;
						for (int i = 0; i < ourZkServers.length; i++) {
							if (!ourZkServers[i].equals(otherZkServers[i])) {
								serversEq = false;
								break;
							}
						}
						
						eq = serversEq;
					}
				}
			} catch (IOException e) {}
		}
		return eq;
	}
	
	/**
	 * Loads the descriptor, split keys, locator and enabled flag, and stores them. Descriptor and
	 * state are read with watches, which TableDescWatcher and TableStateWatcher rely on. When our
	 * cluster is in service and the master runs, segment table table_ours is then created or
	 * reconciled and set to the same state.
	 */
	private void addTable(String table) throws KeeperException, IOException {
		HTableDescriptor desc = zkHelper.getTableDescAndWatch(table);
		LOG.debug("New table '" + table + "' descriptor: " + desc.toString());
		
		byte[][] splitkeys = zkHelper.getTableSplitkeys(table);
		ClusterLocatorRPCObject locator = zkHelper.getTableLocator(table);
		LOG.debug("New table '" + table + "' locator: " 
				+ locator.getClusterLocator().getClass().getName());
		
		boolean enabled = zkHelper.getTableEnabledAndWatch(table);
		LOG.debug("New table '" + table + "' state: " + String.valueOf(enabled));

		tableMap.put(table, new PartitionTable(table, desc, 
				splitkeys, locator, enabled));
		
		if (isOurClusterInPartitionService() && master.isMasterRunning()) {
			String tableName = getHTableName(table, this.ourClusterName);
			if (tableName != null) {
				// A copy, so the descriptor kept in tableMap keeps the partition table's name.
				desc = new HTableDescriptor(desc);
				desc.setName(Bytes.toBytes(tableName));
				desc.setPartitionSegment(true);
				
				createTable(desc, splitkeys);
				if (enabled) {
					enableTable(tableName);
				} else {
					disableTable(tableName);
				}
			}
		}
	}
	
	/**
	 * Clears cached regions under the partition table name; when our cluster is in service, the
	 * matching segment table is disabled and deleted.
	 */
	private void removeTable(String table) {
		tableMap.remove(table);
		if (connection != null) {
			connection.clearRegionCache(Bytes.toBytes(table));
		}
		
		if (isOurClusterInPartitionService() && master.isMasterRunning()) {
			String tableName = getHTableName(table, this.ourClusterName);
			if (tableName != null) {
				LOG.info("Deprecate HTable '" + tableName + "'. " +
						"Trying to delete this table");
				deleteTable(tableName);				
			}
		}
	}

	/**
	 * A state change for an unknown table falls back to a full addTable. Otherwise it re-reads the
	 * state, which also re-arms the watch, and applies it to the entry and the segment table.
	 */
	private void checkTableState(String table) 
			throws KeeperException, IOException {
		PartitionTable entry = tableMap.get(table);
		if (entry == null) {
			LOG.warn("Could not find partition table '" + table 
					+ "' for applying descriptor change. Try adding this table.");
			this.addTable(table);
			return;
		}
		
		boolean enabled = zkHelper.getTableEnabledAndWatch(table);
		entry.setTableEnabled(enabled);
		
		if (isOurClusterInPartitionService() && master.isMasterRunning()) {
			String tableName = getHTableName(table, this.ourClusterName);
			if (tableName != null) {
				if (enabled) {
					enableTable(tableName);
				} else {
					disableTable(tableName);
				}
			}
		}
	}

	/**
	 * Like checkTableState, but for the descriptor; the segment table is altered without being
	 * disabled first.
	 */
	private void checkTableDesc(String table) 
			throws KeeperException, IOException {
		PartitionTable entry = tableMap.get(table);
		if (entry == null) {
			LOG.warn("Could not find partition table '" + table 
					+ "' for applying descriptor change. Try adding this table.");
			this.addTable(table);
			return;
		}
		
		HTableDescriptor desc = zkHelper.getTableDescAndWatch(table);
		entry.setDesc(desc);
		
		if (isOurClusterInPartitionService() && master.isMasterRunning()) {
			String tableName = getHTableName(table, this.ourClusterName);
			if (tableName != null) {
				desc = new HTableDescriptor(desc);
				desc.setName(Bytes.toBytes(tableName));
				desc.setPartitionSegment(true);
				applyTableDesc(tableName, desc, false);
			}
		}
	}

	/**
	 * Reads the segment table's current descriptor from the master; if it differs from desc, it
	 * merge-walks both family lists in name order, adding, removing or modifying columns. Any
	 * difference left afterwards is applied with modifyTable. When forceDisable is set, the table
	 * is disabled before the first change. Errors, including a missing table, are logged and not
	 * rethrown.
	 */
	private void applyTableDesc(String table, HTableDescriptor desc, 
			boolean forceDisable) {
		try {
			List<String> tableNameList = new ArrayList<String>();
			tableNameList.add(table);				
			HTableDescriptor[] descArray =
					master.getHTableDescriptors(tableNameList, false);
			if (descArray.length < 1) {
				throw new TableNotFoundException(table);
			}
			HTableDescriptor desc2 = descArray[0];
			if (desc.compareTo(desc2) != 0) {
				if (forceDisable) {
					disableTable(table);
				}
				
				byte[] tableName = Bytes.toBytes(table);
				HTableDescriptor newDesc = new HTableDescriptor(desc2);
				Iterator<HColumnDescriptor> it = 
					desc.getFamilies().iterator();
				Iterator<HColumnDescriptor> it2 = 
					desc2.getFamilies().iterator();
				// The walk assumes both family collections iterate in ascending name order.
				// Example: wanted {a, c} and current {b, c} gives: add a, remove b, then compare c
				// with c.
				HColumnDescriptor col = it.hasNext() ? it.next() : null;
				HColumnDescriptor col2 = it2.hasNext() ? it2.next() : null;
				
				while (col != null || col2 != null) {
					// null has the biggest
					int comp = col == null ? 1 
							: (col2 == null ? -1 
							: Bytes.compareTo(
							col.getName(), col2.getName()));
					if (comp < 0) {
						newDesc.addFamily(col);
						LOG.info("Add column '" + col.getNameAsString() 
								+ "' to table '" + table + "'");
						master.addColumn(tableName, col);
						col = it.hasNext() ? it.next() : null;
					} else if (comp > 0) {
						newDesc.removeFamily(col2.getName());
						LOG.info("Remove column '" + col2.getNameAsString() 
								+ "' from table '" + table + "'");
						master.deleteColumn(tableName, col2.getName());
				 		col2 = it2.hasNext() ? it2.next() : null;
					} else {
						if (!col.equals(col2)) {
							newDesc.addFamily(col);
							LOG.info("Modify column '" + col.getNameAsString() 
									+ "' to table '" + table + "'");
							master.modifyColumn(tableName, col);
						}
						col = it.hasNext() ? it.next() : null;
				 		col2 = it2.hasNext() ? it2.next() : null;
					}
				}
				// newDesc now mirrors the current descriptor after the column changes, so any
				// difference left is at the table level.
				if (!newDesc.equals(desc)) {
					LOG.info("Modify table '" + table + "'");
					master.modifyTable(tableName, desc);
				}
			}
		} catch (IOException e) {
			LOG.error("Failed to change descriptor for partition table '"
					+ table + "'", e);
		}
	}

	/**
	 * Runs when our cluster comes into service, with tableMap held. It creates or reconciles the
	 * segment table of every known partition table and applies its enabled state.
	 */
	private void checkExistingPTables() {
		if (isOurClusterInPartitionService() && master.isMasterRunning()) {
			LOG.info("Our cluster is added to partition service. " +
					"Checking the status of partition tables.");
			
			for (Map.Entry<String, PartitionTable> entry : tableMap.entrySet()) {
				String tableName = getHTableName(
						entry.getKey(), this.ourClusterName);
				if (tableName != null) {
					HTableDescriptor desc = new HTableDescriptor(
							entry.getValue().getDesc());
					desc.setName(Bytes.toBytes(tableName));
					desc.setPartitionSegment(true);

					createTable(desc, entry.getValue().getSplitkeys());

					if (entry.getValue().isTableEnabled()) {
						enableTable(tableName);	
					} else {
						disableTable(tableName);
					}
				}
			}
		}
	}
	
	/**
	 * Scans the local catalog for tables flagged as partition segments and deletes each one that
	 * does not map, under our cluster name, to a known partition table. Example: with our cluster
	 * "c1", "orders_c2" maps to null and is deleted, and "orders_c1" is deleted if "orders" is
	 * unknown.
	 */
	private void checkExistingHTables() {
		if (isOurClusterInPartitionService() && master.isMasterRunning()) {
			LOG.info("Our cluster is added to partition service. " +
					"Checking the status of segment htables.");

			final TreeSet<String> htables = new TreeSet<String>();
			
			MetaScanner.MetaScannerVisitor visitor = new MetaScanner.MetaScannerVisitorBase() {

				@Override
				public boolean processRow(Result result) throws IOException {
					try {
						byte [] value = result.getValue(
								HConstants.CATALOG_FAMILY, 
								HConstants.REGIONINFO_QUALIFIER);
						HRegionInfo info = null;
						if (value != null) {
							info = Writables.getHRegionInfo(value);
						}
						
						// Only examine the rows where the startKey is zero length
						if (info != null 
								&& info.getStartKey().length == 0) {
							HTableDescriptor desc = info.getTableDesc();
							if (desc.isPartitionSegment()) {
								htables.add(Bytes.toString(desc.getName()));
							}
						}
						// Returning true lets the meta scan go on to the next row.
						return true;
					} catch (RuntimeException e) {
						LOG.error("Result=" + result);
						throw e;
					}
				}
			};
			
			try {
				MetaScanner.metaScan(master.getConfiguration(), visitor);
			} catch (IOException e) {
				LOG.error("Failed to list partition segment HTables", e);
				return;
			}
			
			// A scan failure returns before this loop, so nothing is deleted based on a partial
			// listing.
			for (String htable : htables) {
				String table = getPTableName(htable, this.ourClusterName);
				if (table == null || !tableMap.containsKey(table)) {
					LOG.info("Detected out-dated HTable '" + htable + "'. " +
							"Trying to delete this table");
					deleteTable(htable);	
				}
			}
		}
	}
	
	/**
	 * True only in master mode once a registered cluster has matched our key.
	 */
	private boolean isOurClusterInPartitionService() {
		if (master == null) {
			return false;
		} else {
			return this.ourClusterName != null;
		}
	}
	
	/**
	 * Reacts to cluster znodes appearing or vanishing, always while holding clusterMap.
	 */
	private class ClustersWatcher extends ZooKeeperListener {
		
		protected ClustersWatcher(ZooKeeperWatcher watcher) {
			super(watcher);
		}
		
		/**
		 * The listing result is discarded; the call is made to re-arm the children watch before
		 * the cluster is removed. If that fails, the cluster is kept.
		 */
		@Override
		public void nodeDeleted(String path) {
			String cluster = zkHelper.verifyClusterNodeAndGetName(path);
			if (cluster == null) {
				return;
			}
			
			synchronized (clusterMap) {
				try {
					zkHelper.listClustersAndWatch();
				} catch (KeeperException e) {
					LOG.error("Error listing clusters. Restarting...", e);
					return;
				}
				
				LOG.info("Detected cluster '" + cluster + "' removed");
				removeCluster(cluster);					
			}
		}
		
		@Override
		public void nodeChildrenChanged(String path) {
			if (!path.equals(zkHelper.getClustersZNode())) {
				return;
			}
			
			synchronized (clusterMap) {
				List<String> clusters = null;
				try {
					clusters = zkHelper.listClustersAndWatch();
				} catch (KeeperException e) {
					LOG.error("Error listing clusters. Restarting...", e);
					return;
				}
				
				for (String cluster : clusters) {
					if (!clusterMap.containsKey(cluster)) {
						try {
							if (zkHelper.watchAndCheckClusterZNodeComplete(cluster)) {
								LOG.info("Detected cluster '" + cluster + "' added (1)");
								addCluster(cluster);
							}
						} catch (KeeperException e) {
							LOG.error("Failed to add cluster '" 
									+ cluster + "' (1)", e);
						}
					}
				}				
			}
		}
		
		@Override
		public void nodeCreated(String path) {
			String cluster = zkHelper.verifyClusterLastAddedNodeAndGetName(path);			
			if (cluster == null) {
				return;
			}
			
			synchronized (clusterMap) {
				if (!clusterMap.containsKey(cluster)) {
					// TODO: make sure all data is complete...
					try {
						LOG.info("Detected cluster '" + cluster + "' added");
						addCluster(cluster);
					} catch (KeeperException e) {
						LOG.error("Failed to add cluster '" 
								+ cluster + "'", e);
					}
				}
			}
		}
	}

	/**
	 * Same pattern as ClustersWatcher, for partition tables and tableMap; both add paths catch
	 * KeeperException and IOException per table.
	 */
	private class TablesWatcher extends ZooKeeperListener {

		protected TablesWatcher(ZooKeeperWatcher watcher) {
			super(watcher);
		}
		
		@Override
		public void nodeDeleted(String path) {
			String table = zkHelper.verifyTableNodeAndGetName(path);
			if (table == null) {
				return;
			}
			
			synchronized (tableMap) {
				try {
					zkHelper.listTablesAndWatch();
				} catch (KeeperException e) {
					LOG.error("Error listing tables. Restarting...", e);
					return;
				}
				
				LOG.info("Detected partition table '" + table + "' removed");
				removeTable(table);					
			}
		}
		
		@Override
		public void nodeChildrenChanged(String path) {
			if (!path.equals(zkHelper.getTablesZNode())) {
				return;
			}

			synchronized (tableMap) {
				List<String> tables = null;
				try {
					tables = zkHelper.listTablesAndWatch();
				} catch (KeeperException e) {
					LOG.error("Error listing tables. Restarting...", e);
					return;
				}
				
				for (String table : tables) {
					if (!tableMap.containsKey(table)) {
						try {
							if (zkHelper.watchAndCheckTableZNodeComplete(table)) {
								LOG.info("Detected partition table '" + table + "' added (1)");
								addTable(table);
							}
						} catch (KeeperException e) {
							LOG.error("Failed to add partition table '" 
									+ table + "' (1)", e);
						} catch (IOException e) {
							LOG.error("Failed to add partition table '" 
									+ table + "' (1)", e);
						}
					}
				}				
			}
		}
		
		@Override
		public void nodeCreated(String path) {
			String table = zkHelper.verifyTableLastAddedNodeAndGetName(path);			
			if (table == null) {
				return;
			}
			
			synchronized (tableMap) {
				if (!tableMap.containsKey(table)) {
					// TODO: make sure all data is complete...
					try {
						LOG.info("Detected partition table '" + table + "' added");
						addTable(table);
					} catch (KeeperException e) {
						LOG.error("Failed to add partition table '" 
								+ table + "'", e);
					} catch (IOException e) {
						LOG.error("Failed to add partition table '" 
								+ table + "'", e);
					}
				}
			}
		}
	}	
	
	/**
	 * A data change on a table's state node is applied through checkTableState while holding
	 * tableMap.
	 */
	private class TableStateWatcher extends ZooKeeperListener {

		protected TableStateWatcher(ZooKeeperWatcher watcher) {
			super(watcher);
		}

		@Override
		public void nodeDataChanged(String path) {
			String table = zkHelper.verifyTableStateNodeAndGetName(path);
			if (table == null) {
				return;
			}
			
			synchronized (tableMap) {
				try {
					LOG.info("Detected partition table '" + table 
							+ "' state changed");
					checkTableState(table);
				} catch (KeeperException e) {
					LOG.error("Failed to change state for partition table '" 
							+ table + "'", e);
				} catch (IOException e) {
					LOG.error("Failed to change state for partition table '" 
							+ table + "'", e);
				}						
			}
		}
	}
	
	/**
	 * A data change on a table's descriptor node is applied through checkTableDesc while holding
	 * tableMap.
	 */
	private class TableDescWatcher extends ZooKeeperListener {

		protected TableDescWatcher(ZooKeeperWatcher watcher) {
			super(watcher);
		}

		@Override
		public void nodeDataChanged(String path) {
			String table = zkHelper.verifyTableDescNodeAndGetName(path);
			if (table == null) {
				return;
			}
			
			synchronized (tableMap) {
				try {
					LOG.info("Detected partition table '" + table 
							+ "' descriptor changed");
					checkTableDesc(table);
				} catch (KeeperException e) {
					LOG.error("Failed to change descriptor for partition table '" 
							+ table + "'", e);
				} catch (IOException e) {
					LOG.error("Failed to change descriptor for partition table '" 
							+ table + "'", e);
				}						
			}
		}
	}
	
	/**
	 * Does nothing without an admin. A new table is created with the partition split keys; an
	 * existing one is reconciled with forceDisable true, so it may be left disabled until the
	 * caller's enable or disable step runs.
	 */
	private void createTable(HTableDescriptor desc, byte[][] splitKeys) {
		if (admin == null) {
			LOG.warn("Skipped createTable (admin == null)");
			return;
		}
		
		String tableName = desc.getNameAsString();
		try {
			if (!admin.tableExists(tableName)) {
				LOG.info("New table '" + tableName + "' does not exist. " +
						"Trying to create this table");
				admin.createTable(desc, splitKeys);
			} else {
				LOG.info("New table '" + tableName + "' already exists. " +
						"Checking the state and the descriptor");
				applyTableDesc(tableName, desc, true);
			}
		} catch (IOException e) {
			LOG.error("Failed to create HTable or change HTable state/descriptor for '" 
					+ tableName + "'", e);
		}
	}
	
	/**
	 * Disables before deleting because HBase deletes only disabled tables; a table that is already
	 * absent is skipped.
	 */
	private void deleteTable(String tableName) {
		if (admin == null) {
			LOG.warn("Skipped deleteTable (admin == null)");
			return;
		}
		
		try {
			if (admin.tableExists(tableName)) {
				LOG.info("Deprecate HTable '" + tableName + "'. " +
						"Trying to delete this table");
				disableTable(tableName);
				LOG.debug("HTable '" + tableName + "' is disabled. " +
						"Deleting this table now");
				admin.deleteTable(Bytes.toBytes(tableName));
			}
		} catch (IOException e) {
			LOG.error("Failed to delete HTable '" 
					+ tableName + "'", e);
		}
	}
	
	/**
	 * The state is checked through the connection first, so an enabled table is not enabled again.
	 */
	private void enableTable(String tableName) {
		if (admin == null) {
			LOG.warn("Skipped enableTable (admin == null)");
			return;
		}
		
		try {
			if (!connection.isTableEnabled(Bytes.toBytes(tableName))) {
				admin.enableTable(Bytes.toBytes(tableName));
			}
		} catch (IOException e) {
			LOG.error("Failed to enable HTable '" 
					+ tableName + "'", e);
		}
	}
	
	/**
	 * Skips tables the connection already reports as disabled.
	 */
	private void disableTable(String tableName) {
		if (admin == null) {
			LOG.warn("Skipped disableTable (admin == null)");
			return;
		}
		
		try {
			if (!connection.isTableDisabled(Bytes.toBytes(tableName))) {
				admin.disableTable(Bytes.toBytes(tableName));
			}
		} catch (IOException e) {
			LOG.error("Failed to disable HTable '" 
					+ tableName + "'", e);
		}
	}
	
	@Override
	public boolean isStopped() {
		return stopped;
	}

	/**
	 * Only sets the flag; the run loop and any retry loops notice it on their next check.
	 */
	@Override
	public void stop(String why) {
		stopped = true;
		LOG.info("Stopped due to " + why);
	}

	@Override
	public void abort(String why, Throwable e) {
		if (e instanceof KeeperException.ConnectionLossException 
				|| e instanceof KeeperException.SessionExpiredException) {
			LOG.info("Zookeeper session expired, will restart connection.");
			while (!stopped) {
				if (reset()) {
					break;
				}
			}
		} else {
			aborted = true;
			stop(why);
		}
	}

	@Override
	public boolean isAborted() {
		return aborted;
	}
	
}
