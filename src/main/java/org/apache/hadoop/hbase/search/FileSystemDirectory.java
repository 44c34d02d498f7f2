package org.apache.hadoop.hbase.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.lucene.store.BufferedIndexInput;
import org.apache.lucene.store.BufferedIndexOutput;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.NoSuchDirectoryException;
import org.apache.lucene.store.SingleInstanceLockFactory;

/**
 * A Lucene directory kept in a folder of a Hadoop FileSystem (HDFS or the local file system).
 * Files are written once from start to end, so the writer must not seek back (AppendingCodec,
 * no compound files). The FileSystem is shared and is not closed with the directory.
 */
public class FileSystemDirectory extends Directory {
  private final FileSystem fs;
  private final Path path;

  public FileSystemDirectory(FileSystem fs, Path path) throws IOException {
    this.fs = fs;
    this.path = path;
    // One region at a time owns an index folder, so in-process locks are enough.
    setLockFactory(new SingleInstanceLockFactory());
  }

  @Override
  public String[] listAll() throws IOException {
    ensureOpen();
    FileStatus[] statuses = fs.listStatus(path);
    if (statuses == null) {
      throw new NoSuchDirectoryException("The directory[" + path + "] does not exist!");
    }
    List<String> names = new ArrayList<String>(statuses.length);
    for (FileStatus status : statuses) {
      if (!status.isDir()) {
        names.add(status.getPath().getName());
      }
    }
    return names.toArray(new String[names.size()]);
  }

  @Override
  public boolean fileExists(String name) throws IOException {
    ensureOpen();
    return fs.exists(new Path(path, name));
  }

  @Override
  public void deleteFile(String name) throws IOException {
    ensureOpen();
    if (!fs.delete(new Path(path, name), false)) {
      throw new IOException("Cannot delete the file[" + name + "] in " + path);
    }
  }

  @Override
  public long fileLength(String name) throws IOException {
    ensureOpen();
    return fs.getFileStatus(new Path(path, name)).getLen();
  }

  @Override
  public IndexOutput createOutput(String name, IOContext context) throws IOException {
    ensureOpen();
    return new FileSystemIndexOutput(fs.create(new Path(path, name), true));
  }

  /**
   * Nothing to do: a file is complete on the FileSystem once its output is closed, and Lucene
   * syncs only closed files.
   */
  @Override
  public void sync(Collection<String> names) throws IOException {
    ensureOpen();
  }

  @Override
  public IndexInput openInput(String name, IOContext context) throws IOException {
    ensureOpen();
    Path file = new Path(path, name);
    long length = fs.getFileStatus(file).getLen();
    return new FileSystemIndexInput(file.toString(), fs.open(file), length, context);
  }

  @Override
  public void close() throws IOException {
    isOpen = false;
  }

  @Override
  public String toString() {
    return "FileSystemDirectory@" + fs.makeQualified(path);
  }

  private static class FileSystemIndexInput extends BufferedIndexInput {
    private final FSDataInputStream in;
    private final long length;
    private boolean isClone = false;

    FileSystemIndexInput(String name, FSDataInputStream in, long length, IOContext context) {
      super(name, context);
      this.in = in;
      this.length = length;
    }

    /**
     * Clones share the stream, so each read seeks under the stream's lock.
     */
    @Override
    protected void readInternal(byte[] b, int offset, int len) throws IOException {
      synchronized (in) {
        in.seek(getFilePointer());
        in.readFully(b, offset, len);
      }
    }

    @Override
    protected void seekInternal(long pos) {
    }

    @Override
    public long length() {
      return length;
    }

    @Override
    public FileSystemIndexInput clone() {
      FileSystemIndexInput clone = (FileSystemIndexInput) super.clone();
      clone.isClone = true;
      return clone;
    }

    @Override
    public void close() throws IOException {
      if (!isClone) {
        in.close();
      }
    }
  }

  private static class FileSystemIndexOutput extends BufferedIndexOutput {
    private final FSDataOutputStream out;

    FileSystemIndexOutput(FSDataOutputStream out) {
      this.out = out;
    }

    @Override
    protected void flushBuffer(byte[] b, int offset, int len) throws IOException {
      out.write(b, offset, len);
    }

    @Override
    public void seek(long pos) throws IOException {
      throw new UnsupportedOperationException("A file on the Hadoop FileSystem is append only!");
    }

    @Override
    public long length() {
      return getFilePointer();
    }

    @Override
    public void close() throws IOException {
      try {
        super.close();
      } finally {
        out.close();
      }
    }
  }
}
