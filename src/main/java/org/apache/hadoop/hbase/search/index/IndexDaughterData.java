package org.apache.hadoop.hbase.search.index;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.search.IndexContext.SplitState;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;

/**
 * Data of a split daughter's ZooKeeper node: its parent region (encoded name), the split key,
 * whether it is the first daughter (top: the rows below the split key) and how far its index
 * split has got.
 */
public class IndexDaughterData implements Writable {
  private String parentRegion;
  private byte[] splitKey;
  private boolean top;
  private SplitState state;

  public IndexDaughterData() {
  }

  public IndexDaughterData(String parentRegion, byte[] splitKey, boolean top, SplitState state) {
    this.parentRegion = parentRegion;
    this.splitKey = splitKey;
    this.top = top;
    this.state = state;
  }

  public String getParentRegion() {
    return parentRegion;
  }

  public byte[] getSplitKey() {
    return splitKey;
  }

  public boolean isTop() {
    return top;
  }

  public SplitState getState() {
    return state;
  }

  public void setSplitState(SplitState state) {
    this.state = state;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeUTF(parentRegion);
    Bytes.writeByteArray(out, splitKey);
    out.writeBoolean(top);
    out.writeUTF(state.name());
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    parentRegion = in.readUTF();
    splitKey = Bytes.readByteArray(in);
    top = in.readBoolean();
    state = SplitState.valueOf(in.readUTF());
  }

  @Override
  public String toString() {
    return "IndexDaughterData[parent=" + parentRegion + ", splitKey="
        + Bytes.toStringBinary(splitKey) + ", top=" + top + ", state=" + state + "]";
  }
}
