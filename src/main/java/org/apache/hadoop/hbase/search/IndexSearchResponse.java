/*
 * Carries one region's index hits between processes as a Hadoop Writable and ranks hits gathered
 * from several searchers. A response holds a hit count and an array of records. Each record pairs
 * a row id, the stored values of the sort fields, the Lucene score and doc number, and the fetched
 * HBase row. toRecord builds a record from a Lucene Document, and the searcher then sets doc,
 * score and row. write and readFields stream the fields in one fixed order that both sides must
 * keep. IndexableRecordQueue orders records by a Lucene Sort using those stored values, and list
 * hands them out highest-ranked first.
 */
package org.apache.hadoop.hbase.search;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.IndexableFieldType;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.util.PriorityQueue;
import org.codehaus.jackson.map.ObjectMapper;

public class IndexSearchResponse implements Writable {
    /**
     * Null and a zero-length array are told apart on the wire by a flag written before the count.
     */
    private IndexableRecord[] records;
    /**
     * Matches counted in the index, which can exceed records.length since only the top hits become
     * records.
     */
    private int totalHits;

    public IndexableRecord[] getRecords ( ) {
        return records;
    }

    public void setRecords ( IndexableRecord[] records ) {
        this.records = records;
    }

    public int getTotalHits ( ) {
        return totalHits;
    }

    public void setTotalHits ( int totalHits ) {
        this.totalHits = totalHits;
    }

    /**
     * One search hit: the row key kept in the index's id field, what is needed to rank it against
     * other searchers' hits, and the row cells to return.
     */
    static public class IndexableRecord implements Writable {
        private String id;
        /**
         * Sort field name to stored value, a String or Number as Lucene held it; after readFields
         * the types are whatever JSON parsing yields, which is why the queue compares numbers
         * through their string form.
         */
        private Map<String , Object> values;

        // ``doc'' and ``score'' are used to sort the hit records.
        private float score;
        private int doc;
        /**
         * Must be set before write, which serializes it without a null check.
         */
        private Result result;

        public String getId ( ) {
            return id;
        }

        public void setId ( String id ) {
            this.id = id;
        }

        public Map<String , Object> getValues ( ) {
            return values;
        }

        public void setValues ( Map<String , Object> values ) {
            this.values = values;
        }

        public float getScore ( ) {
            return score;
        }

        public void setScore ( float score ) {
            this.score = score;
        }

        public int getDoc ( ) {
            return doc;
        }

        public void setDoc ( int doc ) {
            this.doc = doc;
        }

        public Result getResult ( ) {
            return result;
        }

        public void setResult ( Result result ) {
            this.result = result;
        }

        /**
         * Copies only sort fields that are stored and present in this document, so a missing or
         * unstored field has no key in values and the queue treats it as null. A string value wins
         * over a numeric one. With a null sort, values is an immutable empty map. Doc, score and
         * result stay at their defaults for the caller to fill.
         */
        public static IndexableRecord toRecord ( Document document , IndexSort sort ) {
            IndexableRecord record = new IndexableRecord();
            record.id = document.get( "id" );
            if (sort != null) {
                record.values = new HashMap<String , Object>();
                IndexSort.IndexSortField[] sfs = sort.getSortFields();
                if ( null != sfs) {
                    for ( IndexSort.IndexSortField sf : sfs) {
                        String sfn = sf.getFieldName();
                        if ( null != sfn) {
                            IndexableField field = document.getField( sfn);
                            if ( null != field) {
                                IndexableFieldType type = field.fieldType();
                                if (type.stored()) {
                                    Object value = field.stringValue() == null?field.numericValue():field.stringValue();
                                    record.values.put( field.name(), value);
                                }
                            }
                        }
                    }
                }

            } else {
                record.values = Collections.emptyMap();
            }
            return record;
        }

        /**
         * Layout: id as Text, score, doc, the values map as length-prefixed JSON bytes, then the
         * Result; readFields reads the same order, so changing one side alone breaks every reader.
         */
        @Override
        public void write ( DataOutput out ) throws IOException {
            Text.writeString( out, id);
            out.writeFloat( score);
            out.writeInt( doc);
            ObjectMapper om = new ObjectMapper();
            byte[] valueBytes = om.writeValueAsBytes( values);
            Bytes.writeByteArray( out, valueBytes);
            result.write( out);
        }

        @Override
        public void readFields ( DataInput in ) throws IOException {
            id = Text.readString( in);
            score = in.readFloat();
            doc = in.readInt();
            byte[] recordBytes = Bytes.readByteArray( in);
            ObjectMapper om = new ObjectMapper();
            // JSON numbers come back as Integer, Long or Double depending on their size and form,
            // not as the Lucene field's own numeric type.
            values = om.readValue( recordBytes, 0, recordBytes.length, Map.class);
            // The Result starts empty and is filled from the stream, so every serialized record
            // must carry one.
            result = new Result();
            result.readFields( in);
        }
    }

    /**
     * totalHits first, then a presence flag, then the count and each record; readFields below
     * expects exactly this order.
     */
    @Override
    public void write ( DataOutput out ) throws IOException {
        out.writeInt( totalHits);
        if ( null != records) {
            out.writeBoolean( true);
            int recordCnt = records.length;
            out.writeInt( recordCnt);
            for ( IndexableRecord record : records) {
                record.write( out);
            }
        } else {
            out.writeBoolean(  false);
        }
    }

    @Override
    public void readFields ( DataInput in ) throws IOException {
        totalHits = in.readInt();
        // When the flag is false, records reads back as null.
        records = null;
        if ( in.readBoolean()) {
            int recordCnt = in.readInt();
            records = new IndexableRecord[recordCnt];
            for ( int i = 0; i < recordCnt; i++) {
                IndexableRecord record = new IndexableRecord();
                record.readFields( in);
                records[i] = record;
            }
        }
    }

    /**
     * Lucene PriorityQueue of at most maxSize records whose top is the lowest-ranked one:
     * lessThan(a, b) returning true means a ranks below b, so pop yields the lowest-ranked record
     * first.
     */
    static public class IndexableRecordQueue extends PriorityQueue<IndexableRecord> {
        /**
         * Null means plain score order.
         */
        private Sort sort;

        public IndexableRecordQueue ( Sort sort , int maxSize ) {
            super( maxSize);
            this.sort = sort;
        }

        /**
         * Walks the sort fields in order and stops at the first that separates the two records.
         * Each case sets c > 0 when left ranks lower in ascending order. reverse is -1 for an
         * ascending field, so the test becomes c > 0 there and c < 0 for a descending one.
         * Example: ascending INT field, left 7, right 3: c = 1, reverse * c = -1 < 0, so left
         * ranks lower and 3 comes out ahead.
         */
        @Override
        protected boolean lessThan ( IndexableRecord left , IndexableRecord right ) {
            if (sort != null) {
                int c = 0;
                SortField[] fields = sort.getSort();
                for ( SortField field : fields) {
                    SortField.Type type = field.getType();
                    int reverse = field.getReverse()?1:-1;
                    switch ( type) {
                        case DOC:
                            c = orderByDoc( left, right);
                            break;
                        case SCORE:
                            // Equal scores give 0 here so the next sort field decides, where
                            // orderByScore would fall back to doc order at once.
                            c = left.score == right.score ? 0 : orderByScore( left, right);
                            break;
                        // A record without a value gets c = 1, so in an ascending field it ranks
                        // after every record that has one; a descending field flips the sign and
                        // puts it first. The numeric cases below follow the same rule.
                        case STRING:
                            String stringVal = ( String) left.values.get( field.getField());
                            if ( null != stringVal) {
                                if ( null == right.values.get( field.getField())) {
                                    c = -1;
                                } else {
                                    c = stringVal.compareTo(( String) right.values.get( field.getField()));
                                }
                            } else {
                                if ( null == right.values.get( field.getField())) {
                                    c = 0;
                                } else {
                                    c = 1;
                                }
                            }
                            break;
                        case INT:
                            if ( null == left.values.get( field.getField())) {
                                if ( null == right.values.get( field.getField())) {
                                    c = 0;
                                } else {
                                    c = 1;
                                }
                            } else {
                                if ( null == right.values.get( field.getField())) {
                                    c = -1;
                                } else {
                                    // Values are parsed from their string form, so a stored
                                    // Integer, Long or JSON-read number compare alike; text that
                                    // is not an int makes Integer.valueOf throw
                                    // NumberFormatException.
                                    c = Integer.valueOf( left.values.get( field.getField()).toString()).compareTo(
                                            Integer.valueOf( right.values.get( field.getField()).toString()));
                                }
                            }
                            break;
                        case LONG:
                            if ( null == left.values.get( field.getField())) {
                                if ( null == right.values.get( field.getField())) {
                                    c = 0;
                                } else {
                                    c = 1;
                                }
                            } else {
                                if ( null == right.values.get( field.getField())) {
                                    c = -1;
                                } else {
                                    c = Long.valueOf( left.values.get( field.getField()).toString()).compareTo(
                                            Long.valueOf( right.values.get( field.getField()).toString()));
                                }
                            }
                            break;
                        case FLOAT:
                            if ( null == left.values.get( field.getField())) {
                                if ( null == right.values.get( field.getField())) {
                                    c = 0;
                                } else {
                                    c = 1;
                                }
                            } else {
                                if ( null == right.values.get( field.getField())) {
                                    c = -1;
                                } else {
                                    // Float.compareTo orders -0.0 below 0.0 and NaN above every
                                    // other value, unlike the primitive operators.
                                    c = Float.valueOf( left.values.get( field.getField()).toString()).compareTo(
                                            Float.valueOf( right.values.get( field.getField()).toString()));
                                }
                            }
                            break;
                        case DOUBLE:
                            if ( null == left.values.get( field.getField())) {
                                if ( null == right.values.get( field.getField())) {
                                    c = 0;
                                } else {
                                    c = 1;
                                }
                            } else {
                                if ( null == right.values.get( field.getField())) {
                                    c = -1;
                                } else {
                                    c = Double.valueOf( left.values.get( field.getField()).toString()).compareTo(
                                            Double.valueOf( right.values.get( field.getField()).toString()));
                                }
                            }
                            break;
                        // Types without a case here rank by score and then by doc number.
                        default:
                            c = orderByScore( left, right);
                            break;
                    }
                    // Only a non-zero c ends the walk; ties pass to the next sort field.
                    if ( 0 != c) {
                        return reverse * c < 0;
                    }
                }
                // A full tie goes to the lower doc, as in Lucene, then to the lower id, so that every
                // page of a search merges the regions' hits in the same order.
                return left.doc != right.doc ? left.doc > right.doc : left.id.compareTo( right.id) > 0;
            } else {
                // Without a sort, ranking is by score, higher first, then by lower doc number.
                return orderByScore( left, right) >= 0;
            }
        }

        /**
         * Lower doc number ranks first; on the same doc, the higher score ranks first. Records
         * from different searchers can share a doc number, which is when the score test applies.
         */
        private int orderByDoc ( IndexableRecord left, IndexableRecord right) {
            if ( left.doc == right.doc) {
                return left.score == right.score ? 0 : (left.score < right.score? 1: -1);
            } else {
                return left.doc - right.doc;
            }
        }

        /**
         * Higher score ranks first, and equal scores go to the lower doc number, as in Lucene. Doc
         * numbers are non-negative, so the subtraction cannot overflow.
         */
        private int orderByScore ( IndexableRecord left, IndexableRecord right) {
            if ( left.score == right.score) {
                return left.doc == right.doc? 0: (left.doc - right.doc);
            } else {
                return left.score < right.score ? 1 : -1;
            }
        }

        /**
         * Pops the lowest-ranked records into the array from the back, so it runs highest-ranked
         * first. The test is re-read after each pop: size() and i both fall by one, so once
         * popping starts it keeps going. With count of 1 or more, all size() - start lowest
         * records are taken and the start highest stay in the queue. Example: 10 records, start 2,
         * count 3 give an 8-record array. With start at or past size(), nothing is popped and an
         * empty array returns.
         */
        public IndexableRecord[] list ( int start , int count) {
            int size = size() > start? size() - start: 0;
            if ( size > 0) {
                IndexableRecord[] records = new IndexableRecord[size];
                int index = size - 1;
                int sum = start + count;
                for ( int i = size() - 1; i >= 0; i--) {
                    if ( i < size() - start && i >= size() - sum) {
                        records[index] = pop();
                        index--;
                    }
                }
                return records;
            }
            return new IndexableRecord[0];
        }
    }
}
