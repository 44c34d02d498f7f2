package org.apache.hadoop.hbase.search.index;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

/**
 * Data of a split parent's ZooKeeper node: where the parent's index lies, and whether the node may
 * be deleted once no daughter is linked to it any more.
 */
public class IndexParentData implements Writable {
  private String indexPath;
  private boolean del;

  public IndexParentData() {
  }

  public IndexParentData(String indexPath, boolean del) {
    this.indexPath = indexPath;
    this.del = del;
  }

  public String getIndexPath() {
    return indexPath;
  }

  public boolean isDel() {
    return del;
  }

  public void setDel(boolean del) {
    this.del = del;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeUTF(indexPath);
    out.writeBoolean(del);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    indexPath = in.readUTF();
    del = in.readBoolean();
  }

  @Override
  public String toString() {
    return "IndexParentData[indexPath=" + indexPath + ", del=" + del + "]";
  }
}
