package org.apache.hadoop.hbase.search.index;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.search.IndexContext.SplitState;
import org.apache.hadoop.hbase.util.Writables;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.hadoop.io.Writable;
import org.apache.zookeeper.KeeperException;

/**
 * The ZooKeeper nodes that carry a region's index through a split, under the cluster's base
 * znode: "indexsplit/parents/PARENT" (IndexParentData) with one child per daughter still
 * splitting, and "indexsplit/daughters/DAUGHTER" (IndexDaughterData). Regions are named by their
 * encoded names. Data that cannot be read or written is a MarshallingErrorException.
 */
public class IndexSplitUtil {

  private IndexSplitUtil() {
  }

  /**
   * Creates (or replaces) the parent node, linked to both daughters, and the daughter nodes in
   * state Splitting; the first daughter is the top one.
   */
  public static void createIndexSplitNodes(String parent, String indexPath, String firstDaughter,
      String secondDaughter, byte[] splitKey, ZooKeeperWatcher watcher)
      throws KeeperException, IOException {
    String parentNode = parentNode(parent, watcher);
    ZKUtil.createSetData(watcher, parentNode, Writables.getBytes(new IndexParentData(indexPath,
        false)));
    ZKUtil.createWithParents(watcher, ZKUtil.joinZNode(parentNode, firstDaughter));
    ZKUtil.createWithParents(watcher, ZKUtil.joinZNode(parentNode, secondDaughter));
    ZKUtil.createSetData(watcher, daughterNode(firstDaughter, watcher),
      Writables.getBytes(new IndexDaughterData(parent, splitKey, true, SplitState.Splitting)));
    ZKUtil.createSetData(watcher, daughterNode(secondDaughter, watcher),
      Writables.getBytes(new IndexDaughterData(parent, splitKey, false, SplitState.Splitting)));
  }

  /**
   * The parent's data, or null when it has no node.
   */
  public static IndexParentData getParentData(String parent, ZooKeeperWatcher watcher)
      throws KeeperException {
    return read(parentNode(parent, watcher), new IndexParentData(), watcher);
  }

  /**
   * The daughter's data, or null when it has no node.
   */
  public static IndexDaughterData getDaughterData(String daughter, ZooKeeperWatcher watcher)
      throws KeeperException {
    return read(daughterNode(daughter, watcher), new IndexDaughterData(), watcher);
  }

  /**
   * Stores the parent's data; a deletable parent without daughters is deleted instead.
   */
  public static void transitionParentState(String parent, IndexParentData data,
      ZooKeeperWatcher watcher) throws KeeperException {
    String parentNode = parentNode(parent, watcher);
    ZKUtil.setData(watcher, parentNode, write(parentNode, data));
    deleteParentIfDone(parentNode, watcher);
  }

  public static void transitionDaughterState(String daughter, IndexDaughterData data,
      ZooKeeperWatcher watcher) throws KeeperException {
    String daughterNode = daughterNode(daughter, watcher);
    ZKUtil.setData(watcher, daughterNode, write(daughterNode, data));
  }

  /**
   * Deletes the daughter's own node, if any.
   */
  public static void deleteDaughter(String daughter, ZooKeeperWatcher watcher)
      throws KeeperException {
    ZKUtil.deleteNodeFailSilent(watcher, daughterNode(daughter, watcher));
  }

  /**
   * Unlinks the daughter from the parent, and deletes the parent when it is deletable and has no
   * daughter left.
   */
  public static void deleteDaughter(String parent, String daughter, ZooKeeperWatcher watcher)
      throws KeeperException {
    String parentNode = parentNode(parent, watcher);
    ZKUtil.deleteNodeFailSilent(watcher, ZKUtil.joinZNode(parentNode, daughter));
    deleteParentIfDone(parentNode, watcher);
  }

  /**
   * Deletes every daughter of the parent: their nodes and their links.
   */
  public static void deleteAllDaughtersOfParent(String parent, ZooKeeperWatcher watcher)
      throws KeeperException {
    String parentNode = parentNode(parent, watcher);
    List<String> daughters = ZKUtil.listChildrenNoWatch(watcher, parentNode);
    if (daughters != null) {
      for (String daughter : daughters) {
        deleteDaughter(daughter, watcher);
        ZKUtil.deleteNodeFailSilent(watcher, ZKUtil.joinZNode(parentNode, daughter));
      }
    }
  }

  /**
   * Deletes the parent node with its links, whatever its state.
   */
  public static void deleteExpiredParent(String parent, ZooKeeperWatcher watcher)
      throws KeeperException {
    ZKUtil.deleteNodeRecursively(watcher, parentNode(parent, watcher));
  }

  private static void deleteParentIfDone(String parentNode, ZooKeeperWatcher watcher)
      throws KeeperException {
    IndexParentData data = read(parentNode, new IndexParentData(), watcher);
    List<String> daughters = ZKUtil.listChildrenNoWatch(watcher, parentNode);
    if (data != null && data.isDel() && daughters != null && daughters.isEmpty()) {
      ZKUtil.deleteNodeFailSilent(watcher, parentNode);
    }
  }

  private static String parentNode(String parent, ZooKeeperWatcher watcher) {
    return ZKUtil.joinZNode(ZKUtil.joinZNode(splitNode(watcher), "parents"), parent);
  }

  private static String daughterNode(String daughter, ZooKeeperWatcher watcher) {
    return ZKUtil.joinZNode(ZKUtil.joinZNode(splitNode(watcher), "daughters"), daughter);
  }

  private static String splitNode(ZooKeeperWatcher watcher) {
    return ZKUtil.joinZNode(watcher.baseZNode, "indexsplit");
  }

  private static <T extends Writable> T read(String node, T data, ZooKeeperWatcher watcher)
      throws KeeperException {
    byte[] bytes = ZKUtil.getData(watcher, node);
    // A node just created has no data yet.
    if (bytes == null || bytes.length == 0) {
      return null;
    }
    try {
      Writables.getWritable(bytes, data);
      return data;
    } catch (IOException e) {
      throw (KeeperException) KeeperException.create(KeeperException.Code.MARSHALLINGERROR, node)
          .initCause(e);
    }
  }

  private static byte[] write(String node, Writable data) throws KeeperException {
    try {
      return Writables.getBytes(data);
    } catch (IOException e) {
      throw (KeeperException) KeeperException.create(KeeperException.Code.MARSHALLINGERROR, node)
          .initCause(e);
    }
  }
}
