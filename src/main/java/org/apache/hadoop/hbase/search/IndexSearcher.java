/*
 * Runs an index query against one HBase region and returns the top hits together with their rows.
 * The public search resolves the table's index metadata, turns the query expression into a Lucene
 * query and borrows the region's cached main searcher and optional assistant searcher. It then
 * picks a sorted or score-ordered search, maps hits back to documents, drops duplicate ids when
 * the index is not in update mode, and fetches each row with a Get shaped by the scan. With an
 * assistant searcher, the private search runs both searchers on the region's pool, each limited to
 * the region's key range, and merges their top hits. Borrowed searchers are handed back in a
 * finally block.
 */
package org.apache.hadoop.hbase.search;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.search.query.IndexQueryException;
import org.apache.hadoop.hbase.search.query.expression.QueryExpression;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TopDocs;

public class IndexSearcher {
    private static final Log LOG = LogFactory.getLog( IndexSearcher.class);

    public enum SearchMode {
        NearRealTime,
        LastBufferFlush,
        LastCommit;

        /**
         * Matches NearRealTime and LastCommit ignoring case; null and every other name, including
         * LastBufferFlush itself, give LastBufferFlush.
         */
        public static SearchMode toSearchMode ( String name ) {
            if ( null != name) {
                if ( NearRealTime.toString().equalsIgnoreCase( name)) {
                    return NearRealTime;
                }
                if ( LastCommit.toString().equalsIgnoreCase( name)) {
                    return LastCommit;
                }
            }
            return LastBufferFlush;
        }
    }

    /**
     * Runs one Lucene search on a pool thread so the main and assistant searchers can be queried
     * at once; its three branches mirror the direct calls in the private search method.
     */
    private class SearchTask implements Callable<TopDocs> {
        private org.apache.lucene.search.IndexSearcher searcher;
        private Query query;
        private int topN;
        private boolean needScore;
        private Sort sort;

        public SearchTask(org.apache.lucene.search.IndexSearcher searcher, Query query, int topN,
                          boolean needScore, Sort sort) {
            this.searcher = searcher;
            this.query = query;
            this.topN = topN;
            this.needScore = needScore;
            this.sort = sort;
        }

        @Override
        public TopDocs call() throws Exception {
            if (null != sort) {
                if (needScore) {
                    // Document scores are computed for sorted hits, which a sort field of type
                    // SCORE needs; the max score is not tracked.
                    return searcher.search(query, null, topN, sort, true, false);
                } else {
                    return searcher.search(query, null, topN, sort);
                }
            } else {
                return searcher.search(query, null, topN);
            }
        }
    }
    
    /**
     * Returns a response with null records and zero hits when the table has no index metadata, the
     * expression yields no query, or any search or row fetch fails, since records and hit count
     * are set only after every step succeeds. Failures are logged rather than thrown.
     */
    public IndexSearchResponse search ( HRegion region,
                                        QueryExpression queryExpression,
                                        int top,
                                        IndexSort sort,
                                        IndexScan scan) throws IndexSearchException {
        IndexSearchResponse response = new IndexSearchResponse();
        org.apache.lucene.search.IndexSearcher searcher = null;
        org.apache.lucene.search.IndexSearcher assistantSearcher = null;
        IndexSearcherCacher searcherCacher = null;
        IndexSearcherCacher assistantSearcherCacher = null;
        long pagingEnd;

        try {
            IndexMetadata indexMetadata = IndexUtils.getIndexMetadata(region.getTableDesc());
            if (null == indexMetadata) {
                return response;
            }
            Query query = queryExpression.toQuery( indexMetadata);
            if (null == query) {
                return response;
            }

            // Searchers are borrowed from per-region caches and must be handed back through the
            // same cacher; the finally block does this on every exit past this point.
            IndexContext.SearcherCachers searcherCachers = IndexContext.current().getRegionSearcherCachers( region);
            searcherCacher = searcherCachers.getIndexSearcherCacher();
            searcher = searcherCacher.get();
            assistantSearcherCacher = searcherCachers.getAssistantIndexSearcherCacher();
            if ( null != assistantSearcherCacher) {
                assistantSearcher = assistantSearcherCacher.get();
            }
            // Search on the indexes.
            TopDocs topDocs = null;
            int actuallyTop = top;
            TreeSet<String> ids = null;

            boolean update = indexMetadata.isUpdate();
            if ( !update) {
                // Dedupe the ids.
                ids = new TreeSet<String>();
                // Duplicate ids are dropped below, so about ten percent more hits are fetched to
                // cover them. The compound assignment truncates: top 100 gives 110, top 5 gives 5.
                actuallyTop *= 1.1;
            }

            long hitStart = System.currentTimeMillis();
            if ( null == sort) {
                topDocs = search( region, searcher, assistantSearcher, query, actuallyTop, false, null);
            } else {
                Sort luceneSort = sort.toSort( indexMetadata);
                // A relevance sort, or a sort on score alone, runs the plain search, whose hits
                // are already in score order.
                boolean relevance = Sort.RELEVANCE.equals( luceneSort);
                if (relevance) {
                    topDocs = search( region, searcher, assistantSearcher, query, actuallyTop, false, null);
                } else {
                    SortField[] sortFields = luceneSort.getSort();
                    boolean needScore = false;
                    if (sortFields.length == 1 && sortFields[0].getType() == SortField.Type.SCORE) {
                        topDocs = search( region, searcher, assistantSearcher, query, actuallyTop, false, null);
                    } else {
                        // A SCORE field anywhere in a multi-field sort makes Lucene compute
                        // scores, which a sorted search otherwise leaves uncomputed.
                        for ( SortField sf : sortFields) {
                            if (sf.getType() == SortField.Type.SCORE) {
                                needScore = true;
                                break;
                            }
                        }
                        if (needScore) {
                            topDocs = search( region, searcher, assistantSearcher, query, actuallyTop, true, luceneSort);
                        } else {
                            topDocs = search( region, searcher, assistantSearcher, query, actuallyTop, false, luceneSort);
                        }
                    }
                }
            }
            long hitEnd = System.currentTimeMillis();

            ScoreDoc[] scoreDocs = topDocs.scoreDocs;
            // Sized for every hit, then trimmed below to the number actually kept.
            IndexSearchResponse.IndexableRecord[] records = new IndexSearchResponse.IndexableRecord[scoreDocs.length];
            int index = 0;
            for ( ScoreDoc scoreDoc : scoreDocs) {
                IndexSearchResponse.IndexableRecord record = null;
                // Shard 1 is the assistant searcher in the merged results.
                if ( scoreDoc.shardIndex == 1) {
                    record = IndexSearchResponse.IndexableRecord.toRecord( assistantSearcher.doc( scoreDoc.doc), sort);
                } else {
                    record = IndexSearchResponse.IndexableRecord.toRecord( searcher.doc( scoreDoc.doc), sort);
                }
                // In update mode every hit is kept, duplicates included.
                if (update) {
                    record.setDoc( scoreDoc.doc);
                    record.setScore( scoreDoc.score);
                    records[index++] = record;
                } else {
                    // Stops once top distinct ids are kept, so the extra hits fetched above only
                    // fill gaps left by duplicates; the first occurrence, the higher-ranked one,
                    // is the one kept.
                    if (index >= top) {
                        break;
                    }
                    if (!ids.contains( record.getId())) {
                        ids.add( record.getId());
                        record.setDoc( scoreDoc.doc);
                        record.setScore( scoreDoc.score);
                        records[index++] = record;
                    }
                }
            }

            // Fill the scanned cells.
            for ( int i = 0; i < index; i++) {
                Result result;
                // The index id is the row key, turned back into UTF-8 bytes by Bytes.toBytes.
                Get get = new Get( Bytes.toBytes( records[i].getId()));
                // Without a scan the Get names no columns and returns the whole row; with one,
                // each family takes its listed qualifiers, or the whole family when its set is
                // null.
                if (scan != null) {
                    for ( Map.Entry<byte[], NavigableSet<byte[]>> entry :
                            scan.getFamilyMap().entrySet()) {
                        byte[] family = entry.getKey();
                        NavigableSet<byte[]> columnSet = entry.getValue();
                        if ( null != columnSet) {
                            for ( byte[] qualifier : columnSet) {
                                get.addColumn( family, qualifier);
                            }
                        } else {
                            get.addFamily( family);
                        }
                    }
                }
                result = region.get( get, null);
                // An empty row is still attached, so callers can receive records whose Result has
                // no cells.
                if ( result.isEmpty()) {
                    LOG.warn( "The row may be deleted. Row key is " + records[i].getId());
                }
                records[i].setResult( result);
            }
            IndexSearchResponse.IndexableRecord[] finalRecords = null;
            // Avoids a copy when no hit was skipped.
            if ( index == records.length) {
                finalRecords = records;
            } else {
                finalRecords = Arrays.copyOf( records, index);
            }
            pagingEnd = System.currentTimeMillis();
            response.setRecords( finalRecords);
            // A negative total hit count is reported as Integer.MAX_VALUE.
            if ( topDocs.totalHits >= 0) {
                response.setTotalHits( topDocs.totalHits);
            } else {
                response.setTotalHits( Integer.MAX_VALUE);
            }

            if ( LOG.isDebugEnabled()) {
                String regionName = region.getRegionNameAsString();
                LOG.debug( "Total hit count[" + regionName + "]:" + topDocs.totalHits);
                LOG.debug( "Hit duration[" + regionName + "]:" + (hitEnd - hitStart));
                LOG.debug( "Paging duration in the region[" + regionName + "]:" + (pagingEnd - hitEnd));
            }
        } catch ( IOException e) {
            // Each failure is logged and the response as it stands is returned, with records still
            // null.
            LOG.error( "Failed to initialize the searcher!", e);
        } catch ( IndexQueryException e) {
            LOG.error( "Failed to search the expression[" + queryExpression + "]!", e);
        } catch ( InterruptedException e) {
            LOG.error( "Failed to search the expression[" + queryExpression + "]!", e);
        } catch ( ExecutionException e) {
            LOG.error( "Failed to search the expression[" + queryExpression + "]!", e);
        } finally {
            try {
                // The main searcher is released whenever its cacher was obtained.
                if ( searcherCacher != null) {
                    searcherCacher.release( searcher);
                }
            } catch ( IOException e) {
                LOG.warn( "Failed to release the cached searcher!", e);
            }
            // The assistant is released only when one was actually borrowed.
            if ( null != assistantSearcher) {
                try {
                    assistantSearcherCacher.release( assistantSearcher);
                } catch ( IOException e) {
                    LOG.warn( "Failed to release the cached assistant searcher!", e);
                }
            }
        }
        return response;
    }

    /**
     * Without an assistant, queries the main searcher directly on the calling thread; otherwise
     * searches both searchers concurrently and merges. topN applies to each searcher and again to
     * the merged list, so at most topN hits come back.
     */
    private TopDocs search ( HRegion region,
                             org.apache.lucene.search.IndexSearcher searcher,
                             org.apache.lucene.search.IndexSearcher assistantSearcher,
                             Query query,
                             int topN,
                             boolean needScore,
                             Sort sort) throws IOException, InterruptedException, ExecutionException {
        TopDocs topDocs = null;
        if ( null == assistantSearcher) {
            if ( null == sort) {
                topDocs = searcher.search( query, null, topN);
            } else {
                if ( needScore) {
                    topDocs = searcher.search( query, null, topN, sort, true, false);
                } else {
                    topDocs = searcher.search( query, null, topN, sort);
                }
            }
        } else {
            ExecutorService pool = IndexContext.current().getSearcherPool( region);
            Future<TopDocs> searchFuture = null;
            Future<TopDocs> assistSearchFuture = null;
            try {
                // An empty start or end row becomes null, which leaves that end of the range open;
                // the range includes the start key and excludes the end key, matching the region's
                // bounds, so both searchers return only ids this region holds.
                String startKey = region.getStartKey() == null || Bytes.equals( region.getStartKey(), HConstants.EMPTY_START_ROW)
                        ?null:Bytes.toString( region.getStartKey());
                String endKey = region.getEndKey() == null || Bytes.equals( region.getEndKey(), HConstants.EMPTY_END_ROW)
                        ?null:Bytes.toString( region.getEndKey());
                BooleanQuery booleanQuery = new BooleanQuery();
                Query rangeQuery = TermRangeQuery.newStringRange( "id",startKey, endKey,
                        true, false);
                // Both clauses are MUST, so a hit has to match the query and fall in the range.
                booleanQuery.add( query, BooleanClause.Occur.MUST);
                booleanQuery.add( rangeQuery, BooleanClause.Occur.MUST);

                // Both tasks go to the region's pool before either result is awaited, so they run
                // at the same time.
                searchFuture = pool.submit(
                        new SearchTask( searcher, booleanQuery, topN, needScore, sort));
                assistSearchFuture = pool.submit(
                        new SearchTask( assistantSearcher, booleanQuery, topN, needScore, sort));
                // A failure inside a task surfaces here as ExecutionException.
                TopDocs top1 = searchFuture.get();
                TopDocs top2 = assistSearchFuture.get();
                TopDocs[] tops = new TopDocs[] {top1, top2};
                // A null sort merges by score. merge sets each hit's shardIndex to its result's
                // position in tops, so top2 must stay second for the caller's lookup.
                topDocs = TopDocs.merge( sort, topN, tops);
            } catch ( Exception e) {
                // The caller releases both searchers, so neither task may still be reading them.
                for ( Future<TopDocs> future : Arrays.asList( searchFuture, assistSearchFuture)) {
                    try {
                        if ( null != future) {
                            future.get();
                        }
                    } catch ( Exception ignored) {
                    }
                }
                // Wrapping in IOException sends every concurrent failure, interruption included,
                // to the caller's IOException handler.
                throw new IOException( "Failed to search concurrently!", e);
            }
        }
        return topDocs;
    }
}
