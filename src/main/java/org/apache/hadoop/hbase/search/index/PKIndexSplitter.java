package org.apache.hadoop.hbase.search.index;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.FilterAtomicReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.TermRangeFilter;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.FixedBitSet;

/**
 * Copies one half of an index, split at a primary key term, into another directory: the
 * documents whose key (the midTerm's field, "id" for a region index) is below midTerm, or those
 * from midTerm on. The input is only read.
 */
public class PKIndexSplitter {
  private final Directory input;
  private final Directory output;
  private final Term midTerm;
  private final boolean fromMidTerm;
  private final IndexWriterConfig config;

  /**
   * @param fromMidTerm true keeps the documents whose key is midTerm or above, false those below
   * @param config the output writer's configuration; OpenMode.CREATE replaces what the output
   *          holds
   */
  public PKIndexSplitter(Directory input, Directory output, Term midTerm, boolean fromMidTerm,
      IndexWriterConfig config) {
    this.input = input;
    this.output = output;
    this.midTerm = midTerm;
    this.fromMidTerm = fromMidTerm;
    this.config = config;
  }

  /**
   * Writes and commits the kept documents of the input's last commit to the output.
   */
  public void split() throws IOException {
    TermRangeFilter filter = fromMidTerm
        ? new TermRangeFilter(midTerm.field(), midTerm.bytes(), null, true, false)
        : new TermRangeFilter(midTerm.field(), null, midTerm.bytes(), false, false);
    DirectoryReader reader = DirectoryReader.open(input);
    try {
      List<AtomicReaderContext> leaves = reader.leaves();
      IndexReader[] kept = new IndexReader[leaves.size()];
      for (int i = 0; i < kept.length; i++) {
        kept[i] = new KeptDocsReader(leaves.get(i), filter);
      }
      IndexWriter writer = new IndexWriter(output, config);
      boolean success = false;
      try {
        writer.addIndexes(kept);
        writer.close();
        success = true;
      } finally {
        if (!success) {
          writer.rollback();
        }
      }
    } finally {
      reader.close();
    }
  }

  /**
   * A segment whose live documents are only the kept ones.
   */
  private static class KeptDocsReader extends FilterAtomicReader {
    private final FixedBitSet liveDocs;
    private final int numDocs;

    KeptDocsReader(AtomicReaderContext context, TermRangeFilter filter) throws IOException {
      super(context.reader());
      liveDocs = new FixedBitSet(in.maxDoc());
      DocIdSet docs = filter.getDocIdSet(context, in.getLiveDocs());
      DocIdSetIterator it = docs == null ? null : docs.iterator();
      if (it != null) {
        liveDocs.or(it);
      }
      numDocs = liveDocs.cardinality();
    }

    @Override
    public Bits getLiveDocs() {
      return liveDocs;
    }

    @Override
    public int numDocs() {
      return numDocs;
    }

    @Override
    public boolean hasDeletions() {
      return numDocs < maxDoc();
    }
  }
}
