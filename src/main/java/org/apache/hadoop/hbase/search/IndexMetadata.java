/*
 * Holds a table's search-index configuration and serializes it as a Hadoop Writable. It stores a
 * version, an update flag, a region index policy class name, a search mode and index field
 * definitions keyed by field name. Each field maps HBase column families to qualifiers and may
 * name an analyzer class, which is built lazily by reflection from recorded constructor arguments.
 * A family-to-qualifiers map is derived from all fields: addFieldMetadata merges one field into
 * it, while removeFieldMetadata, updateFieldMetadata and readFields rebuild it, so column edits
 * made on an already added field show up only after such a rebuild. Each readFields consumes
 * exactly the sequence its matching write produced, in the same order.
 */
package org.apache.hadoop.hbase.search;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang.ClassUtils;
import org.apache.hadoop.hbase.io.HbaseObjectWritable;
import org.apache.hadoop.hbase.search.index.SynchronousRegionIndexPolicy;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

/**
 * The index metadata class, it defines the fields which a table need to indexed.
*/
public class IndexMetadata implements Writable {
	public static final String ID_FIELD = "id";
	public static final byte[] ID_FIELD_BYTES = Bytes.toBytes(ID_FIELD);

	private int version = 0;
	private boolean update = false;
	/**
	 * Default policy class name, replaced only by setRegionIndexPolicy or readFields.
	 */
	private String regionIndexPolicy = SynchronousRegionIndexPolicy.class.getName();
	private IndexSearcher.SearchMode searchMode = IndexSearcher.SearchMode.LastBufferFlush;
	/**
	 * Byte arrays use identity equality, so the content comparator is what lets a lookup with an
	 * equal but distinct name array find its entry; the maps and sets below rely on the same
	 * comparator.
	 */
	private Map<byte[],IndexFieldMetadata> fieldMetadatas = new TreeMap<byte[],IndexFieldMetadata>(Bytes.BYTES_COMPARATOR);
	//key: familyName, value: set of qualifierNames
	private Map<byte[],Set<byte[]>> indexedHBaseColumns = new TreeMap<byte[],Set<byte[]>>(Bytes.BYTES_COMPARATOR);

	/**
	 * The integer codes are the serialized form written by IndexFieldMetadata.write and decoded by
	 * valueOf(int).
	 */
	public static enum IndexFieldType {
		INT(0),LONG(1),FLOAT(2),DOUBLE(3),STRING(4);

		private int value;
		private IndexFieldType(int value) {
			this.value = value;
		}
		public int toInt() {
			return this.value;
		}

		/**
		 * Any code other than 0 to 3, e.g. 7 or -1, decodes to STRING instead of failing, so
		 * reading a field type never throws.
		 */
		public static IndexFieldType valueOf(int value) {
			IndexFieldType type = null;
			switch (value) {
				case 0:type = INT;break;
				case 1:type = LONG;break;
				case 2:type = FLOAT;break;
				case 3:type = DOUBLE;break;
				default:type = STRING;break;
			}
			return type;
		}
	}

  /**
	* An indexed HBase column family together with its indexed qualifier names.
	*/
	public static class IndexedHBaseColumn implements Writable {
		private byte[] familyName;
		/**
		 * Qualifiers are ordered and deduplicated by byte content, so adding an equal qualifier
		 * twice keeps one entry.
		 */
		private TreeSet<byte[]> qualifierNames = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);

		/**
		 * Used when deserializing: IndexFieldMetadata.readFields creates an empty instance and
		 * then calls readFields on it.
		 */
		protected IndexedHBaseColumn() {
		}

		public IndexedHBaseColumn(byte[] familyName) {
			this.familyName = familyName;
		}

		public byte[] getFamilyName() {
			return familyName;
		}

		public TreeSet<byte[]> getQualifierNames() {
			return qualifierNames;
		}

		public void addQualifierName(byte[] qualifierName) {
			this.qualifierNames.add(qualifierName);
		}

		public void removeQualifierName(byte[] qualifierName) {
			this.qualifierNames.remove(qualifierName);
		}

		@Override
		public String toString() {
			StringBuilder sr = new StringBuilder(this.getClass().getName()).append(":");
			sr.append("{familyName:" + Bytes.toString(familyName) + ", qualifierNames[");
			for (byte[] qualifierName : qualifierNames)
				sr.append(Bytes.toString(qualifierName)).append(",");
			sr.append("]}");
			return sr.toString();
		}

		/**
		 * Stream layout: family bytes, qualifier count, then each qualifier; an empty set and a
		 * null set both write a count of 0.
		 */
		public void write(DataOutput out) throws IOException {
			Bytes.writeByteArray(out, familyName);
			if (qualifierNames != null && qualifierNames.size() > 0) {
			  out.writeInt(qualifierNames.size());
			  for (byte[] qualifierName : qualifierNames)
				  Bytes.writeByteArray(out, qualifierName);
			}
			else
				out.writeInt(0);
		}

		/**
		 * Builds a new qualifier set instead of adding to the existing one, so reading into a
		 * reused instance leaves no stale qualifiers.
		 */
		public void readFields(DataInput in) throws IOException {
			this.familyName = Bytes.readByteArray(in);
			int qualifierCnt = in.readInt();
			qualifierNames = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);
			for (int i=0; i<qualifierCnt; i++)
				qualifierNames.add(Bytes.readByteArray(in));
		}
	}

/**
   * The <code>AnalyzerMetadataArg:</code> class describes the class and value of a constructor
	 * argument for creating the {@link IndexContext.AnalyzerMetadata} instances.
	*/
	public static class AnalyzerMetadataArg implements Writable {
		/**
		 * The constructor argument value, possibly null; argClass is the declared parameter type
		 * used for constructor lookup.
		 */
		Object arg;
		Class argClass;

		public AnalyzerMetadataArg() {

		}

		public AnalyzerMetadataArg(Object arg, Class argClass) {
			this.arg = arg;
			this.argClass = argClass;
		}

		@Override
		public String toString() {
			StringBuilder sr = new StringBuilder(this.getClass().getName()).append(":");
			sr.append("{arg:").append(arg==null?null:arg.toString())
					.append(", argClass:").append(argClass==null?null:argClass.getName());
			sr.append("}");
			return sr.toString();
		}

		/**
		 * When the flag is false, arg is left as it was, which is null on a newly created
		 * instance. A primitive class name such as "int" reads back as that primitive class, and an
		 * unknown class name is reported as an IOException.
		 */
		public void readFields(DataInput in) throws IOException {
			if (in.readBoolean())
				this.arg = HbaseObjectWritable.readObject(in, null);
			// The class name is always present after the optional value, matching write, so the
			// stream stays aligned even when the value was null.
			String className = Text.readString(in);
			try {
				this.argClass = ClassUtils.getClass(IndexMetadata.class.getClassLoader(), className);
			} catch (ClassNotFoundException e) {
				throw new IOException("Failed to load the class " + className + "!", e);
			}
		}

		/**
		 * argClass must be set even when arg is null, because its name is written unconditionally;
		 * it is also passed as the declared type when the value is written.
		 */
		public void write(DataOutput out) throws IOException {
			if (arg != null) {
				out.writeBoolean(true);
				HbaseObjectWritable.writeObject(out, arg, argClass, null);
			} else
				out.writeBoolean(false);
			Text.writeString(out, argClass.getName());
		}
	}

	/**
	 * The <code>IndexFieldMetadata</code> class describe the metadata of an index field.
	 * The indexed HBase column can be more than 1.
	 */
	public static class IndexFieldMetadata implements Writable {
		private byte[] name;
		/**
		 * Keyed by family name, the same bytes as each column's own familyName.
		 */
		private Map<byte[],IndexedHBaseColumn> columns = new TreeMap<byte[],IndexedHBaseColumn>(Bytes.BYTES_COMPARATOR);
		private IndexFieldType type = IndexFieldType.STRING;
		private boolean indexed;
		private boolean tokenized;
		private boolean stored;
		private String analyzerMetadataName;
		private AnalyzerMetadataArg[] analyzerMetadataArgs;
		/**
		 * Cached analyzer instance; volatile so that a value published inside the lock is seen by
		 * threads that take the unlocked fast path.
		 */
		private volatile IndexContext.AnalyzerMetadata analyzerMetadata;
		private char separator = ',';
		/**
		 * Guards the one-time creation of analyzerMetadata.
		 */
		private Object lock = new Object();

		public byte[] getName() {
			return name;
		}

		public void setName(byte[] name) {
			this.name = name;
		}

		/**
		 * Because the key is the family name, adding a second column with the same family replaces
		 * the first, which makes this behave the same as updateIndexedHBaseColumn.
		 */
		public void addIndexedHBaseColumn(IndexedHBaseColumn column) {
			columns.put(column.getFamilyName(), column);
		}

		public void updateIndexedHBaseColumn(IndexedHBaseColumn column) {
      columns.put(column.getFamilyName(), column);
		}

		/**
		 * Removal goes only by family name; the qualifiers of the passed column are ignored.
		 */
		public void removeIndexedHBaseColumn(IndexedHBaseColumn column) {
      columns.remove(column.getFamilyName());
		}

		public Map<byte[],IndexedHBaseColumn> getColumns() {
			return columns;
		}

		public IndexFieldType getType() {
			return type;
		}

		public void setType(IndexFieldType type) {
			this.type = type;
		}

		public boolean isIndexed() {
			return indexed;
		}

		public void setIndexed(boolean indexed) {
			this.indexed = indexed;
		}

		public boolean isTokenized() {
			return tokenized;
		}

		public void setTokenized(boolean tokenized) {
			this.tokenized = tokenized;
		}

		public boolean isStored() {
			return stored;
		}

		public void setStored(boolean stored) {
			this.stored = stored;
		}

		public String getAnalyzerMetadataName() {
			return analyzerMetadataName;
		}

		public void setAnalyzerMetadataName(String analyzerMetadataName) {
			this.analyzerMetadataName = analyzerMetadataName;
		}

		public AnalyzerMetadataArg[] getAnalyzerMetadataArgs() {
			return analyzerMetadataArgs;
		}

		public void setAnalyzerMetadataArgs(
				AnalyzerMetadataArg[] analyzerMetadataArgs) {
			this.analyzerMetadataArgs = analyzerMetadataArgs;
		}

		public char getSeparator() {
			return separator;
		}

		public void setSeparator(char separator) {
			this.separator = separator;
		}

		/**
		 * The analyzerMetadata is initialized lazily.
		 */
		public IndexContext.AnalyzerMetadata getAnalyzerMetadata() throws IOException {
			// With an empty analyzer name nothing is created and the cached value, null unless set
			// earlier, is returned.
			if(!IndexUtils.isEmpty(analyzerMetadataName) && this.analyzerMetadata==null) {
				// Double-checked locking: the second null test inside the lock stops two threads
				// that both passed the first test from each creating an instance.
				synchronized(lock) {
					if(this.analyzerMetadata==null) {
						try {
							// The constructor is looked up by the exact argClass values, so an
							// argument recorded as int.class needs a constructor taking int;
							// reflection unboxes the stored Integer when invoking it.
							if (analyzerMetadataArgs != null && analyzerMetadataArgs.length > 0) {
								Class[] clazz = toClassArray(analyzerMetadataArgs);
								this.analyzerMetadata = (IndexContext.AnalyzerMetadata) Class
										.forName(analyzerMetadataName).getConstructor(clazz).newInstance(toValueArray(analyzerMetadataArgs));
							} else
								this.analyzerMetadata = (IndexContext.AnalyzerMetadata) Class
										.forName(analyzerMetadataName).newInstance();
						} catch (Exception e) {
							// Any reflective failure, such as a missing class, no matching
							// constructor or a throwing constructor, is wrapped here;
							// analyzerMetadata stays null, so a later call tries again.
							throw new IOException("Failed to initialization the analyzer metadata!", e);
						}
					}
				}
			}
			return this.analyzerMetadata;
		}

		/**
		 * Keeps argument order, so the i-th class here matches the i-th value from toValueArray.
		 */
		private Class[] toClassArray(AnalyzerMetadataArg[] args) {
			Class[] clazz = new Class[args.length];
			int index=0;
			for (AnalyzerMetadataArg arg : args)
        clazz[index++] = arg.argClass;
			return clazz;
		}

		private Object[] toValueArray(AnalyzerMetadataArg[] args) {
			Object[] values = new Object[args.length];
			int index=0;
			for (AnalyzerMetadataArg arg : args)
				values[index++] = arg.arg;
			return values;
		}

		/**
		 * Field order in the stream: name, type code, optional analyzer name, optional argument
		 * list, indexed, stored, tokenized, columns, separator; readFields must read in this exact
		 * order.
		 */
		public void write(DataOutput out) throws IOException {
			Bytes.writeByteArray(out, name);
			out.writeInt(type.toInt());
			if (IndexUtils.isEmpty(analyzerMetadataName))
				out.writeBoolean(false);
			else {
				out.writeBoolean(true);
				Text.writeString(out, analyzerMetadataName);
			}
			// A zero-length argument array is written as absent, so it reads back as null rather
			// than as an empty array.
			if (analyzerMetadataArgs==null || analyzerMetadataArgs.length<=0)
				out.writeBoolean(false);
			else {
				out.writeBoolean(true);
				out.writeInt(analyzerMetadataArgs.length);
				for (Writable arg : analyzerMetadataArgs)
					arg.write(out);
			}
			out.writeBoolean(indexed);
			out.writeBoolean(stored);
			out.writeBoolean(tokenized);

			// Each column's family key is written before the column, which also writes its own
			// family name, so the family appears twice per entry.
			if (columns != null) {
			  out.writeInt(columns.size());
			  for (Map.Entry<byte[],IndexedHBaseColumn> entry : columns.entrySet()) {
				  Bytes.writeByteArray(out, entry.getKey());
				  entry.getValue().write(out);
			  }
			}
			else
				out.writeInt(0);
			out.writeChar(separator);
		}

		/**
		 * When an optional flag is false, analyzerMetadataName or analyzerMetadataArgs keeps its
		 * previous value instead of being reset.
		 */
		public void readFields(DataInput in) throws IOException {
			this.name = Bytes.readByteArray(in);
			this.type = IndexFieldType.valueOf(in.readInt());
			if (in.readBoolean())
				this.analyzerMetadataName = Text.readString(in);
			if (in.readBoolean()) {
				int argLength = in.readInt();
				this.analyzerMetadataArgs = new AnalyzerMetadataArg[argLength];
				for (int i=0; i<argLength; i++) {
					analyzerMetadataArgs[i] = new AnalyzerMetadataArg();
					analyzerMetadataArgs[i].readFields(in);
				}
			}
			this.indexed = in.readBoolean();
			this.stored = in.readBoolean();
			this.tokenized = in.readBoolean();
			int columnCnt = in.readInt();
			// A fresh map replaces the old one, so columns from an earlier state do not carry
			// over.
			this.columns = new TreeMap<byte[],IndexedHBaseColumn>(Bytes.BYTES_COMPARATOR);
			for (int i=0; i<columnCnt; i++) {
				byte[] key = Bytes.readByteArray(in);
				IndexedHBaseColumn column = new IndexedHBaseColumn();
				column.readFields(in);
				columns.put(key, column);
			}
			this.separator = in.readChar();
		}

		@Override
		public String toString() {
			StringBuilder sr = new StringBuilder(this.getClass().getName()).append(":");
			sr.append("{name:").append(Bytes.toString(name)).append(", type:").append(type);
			sr.append(",analyzerMetadataName:").append(analyzerMetadataName).append("[");
			if (analyzerMetadataArgs != null)
				for (AnalyzerMetadataArg arg : analyzerMetadataArgs)
					sr.append(arg.toString()).append(",");
			sr.append("],indexed:").append(indexed);
			sr.append(",stored:").append(stored).append(",tokenized:").append(tokenized)
					.append(",separator:").append(separator).append(",columns:[");
			if (columns != null) {
			  for (Map.Entry<byte[],IndexedHBaseColumn> entry : columns.entrySet())
				sr.append("{").append(Bytes.toString(entry.getKey())).append(":").append(entry.getValue()).append("},");
			}
			sr.append("]}");
			return sr.toString();
		}
	}

	/**
	 * New metadata defaults to update = false.
	 */
	public IndexMetadata() {
		this(false);
	}

	public IndexMetadata(boolean update) {
		this.update = update;
	}

	/**
	 * Merges only this field's columns into indexedHBaseColumns and removes nothing, so replacing
	 * a field of the same name this way keeps the old field's qualifiers in the derived map;
	 * updateFieldMetadata rebuilds it instead.
	 */
	public void addFieldMetadata(IndexFieldMetadata fieldMetadata) {
	  fieldMetadatas.put(fieldMetadata.getName(), fieldMetadata);
		buildIndexedHBaseColumns(fieldMetadata);
	}

  public void setRegionIndexPolicy(String regionIndexPolicy) {
		this.regionIndexPolicy = regionIndexPolicy;
	}

	/**
	 * The class name of the policy which determines the index policy of HBase region.
	*/
	public String getRegionIndexPolicy() {
		return regionIndexPolicy;
	}


	public void setUpdate(boolean update) {
	  	this.update = update;
	}

	public boolean isUpdate() {
	  	return update;
	}

	public IndexSearcher.SearchMode getSearchMode() {
	  	return searchMode;
	}

	public void setSearchMode(IndexSearcher.SearchMode searchMode) {
	  	this.searchMode = searchMode;
	}

	/**
	 * A family or qualifier may be shared by several fields, so the derived map is rebuilt from
	 * the remaining fields rather than having this field's columns subtracted.
	 */
	public void removeFieldMetadata(IndexFieldMetadata fieldMetadata) {

	  fieldMetadatas.remove(fieldMetadata.getName());
	  rebuildIndexedHBaseColumns();

	}

	public void updateFieldMetadata(IndexFieldMetadata fieldMetadata) {
	  fieldMetadatas.put(fieldMetadata.getName(), fieldMetadata);
	  rebuildIndexedHBaseColumns();
	}

	/**
	 * Clears and re-merges every field, which removes qualifiers no remaining field references.
	 */
	private void rebuildIndexedHBaseColumns() {
		indexedHBaseColumns.clear();
		if(!IndexUtils.isEmptyMap(fieldMetadatas))
			for (IndexFieldMetadata fieldMeta : fieldMetadatas.values())
			buildIndexedHBaseColumns(fieldMeta);
	}

	/**
	 * Union per family: if field a indexes family f with {q1} and field b indexes f with {q2}, f
	 * maps to {q1, q2}. A family with no qualifiers still gets an entry with an empty set.
	 */
	private void buildIndexedHBaseColumns(IndexFieldMetadata fieldMeta) {
		Map<byte[],IndexedHBaseColumn> columnMap = fieldMeta.getColumns();
		if (!IndexUtils.isEmptyMap(columnMap))
		  for (byte[] familyName : columnMap.keySet()) {
		  	  if(indexedHBaseColumns.get(familyName)!=null) {
              Set<byte[]> columns = indexedHBaseColumns.get(familyName);
              IndexedHBaseColumn column = columnMap.get(familyName);
              if (!IndexUtils.isEmptyCollection(column.getQualifierNames()))
						  columns.addAll(column.getQualifierNames());
			    } else {
              Set<byte[]> columns = new TreeSet<byte[]>(Bytes.BYTES_COMPARATOR);
              IndexedHBaseColumn column = columnMap.get(familyName);
              if (!IndexUtils.isEmptyCollection(column.getQualifierNames()))
                columns.addAll(column.getQualifierNames());
              indexedHBaseColumns.put(familyName, columns);
					}
		  }
	}

	/**
	 * Returns the live map, so callers see later rebuilds and any changes they make alter this
	 * object's state.
	 */
	public Map<byte[],Set<byte[]>> getIndexedHBaseColumns() {
		return indexedHBaseColumns;
	}

  public Map<byte[],IndexFieldMetadata> getFieldMetadatas() {
		return fieldMetadatas;
	}

	@Override
	public String toString() {
		StringBuilder sr = new StringBuilder(this.getClass().getName()).append(":");
		sr.append("{version:").append(version).append(", searchManner:")
			.append(searchMode.toString()).append(", update:")
			.append(update);
		sr.append(",fieldMetadata:[");
		for (Map.Entry<byte[],IndexFieldMetadata> entry : fieldMetadatas.entrySet())
		sr.append("{").append(Bytes.toString(entry.getKey())).append(":").append(entry.getValue()).append("},");
		sr.append("]}");
		return sr.toString();
	}

	/**
	 * Stream layout: version, update flag, policy class name, search mode as text, field count,
	 * then each field key followed by the field; the derived column map is not written.
	 */
	public void write(DataOutput out) throws IOException {
		out.writeInt(version);
		out.writeBoolean(update);
		Text.writeString(out, regionIndexPolicy);
		// The mode is stored by its toString form and decoded with SearchMode.toSearchMode in
		// readFields.
		Text.writeString(out, searchMode.toString());
		if (fieldMetadatas != null) {
		  out.writeInt(fieldMetadatas.size());
		  for (Map.Entry<byte[],IndexFieldMetadata> entry : fieldMetadatas.entrySet()) {
			Bytes.writeByteArray(out, entry.getKey());
			entry.getValue().write(out);
		  }
		} else
		  out.writeInt(0);
	}

	public void readFields(DataInput in) throws IOException {
		this.version = in.readInt();
		this.update = in.readBoolean();
		this.regionIndexPolicy = Text.readString(in);
		this.searchMode = IndexSearcher.SearchMode.toSearchMode(Text.readString(in));
		int metadataCnt = in.readInt();
		this.fieldMetadatas = new TreeMap<byte[],IndexFieldMetadata>(Bytes.BYTES_COMPARATOR);
		// The derived map is emptied before the loop so it ends up holding only the columns of the
		// fields just read.
		indexedHBaseColumns.clear();
		for (int i=0; i<metadataCnt; i++) {
			// The map key comes from the stream key, not from the field's own name, though write
			// emits the two from the same entry.
			byte[] key = Bytes.readByteArray(in);
			IndexFieldMetadata metadata = new IndexFieldMetadata();
			metadata.readFields(in);
			fieldMetadatas.put(key, metadata);
		  buildIndexedHBaseColumns(metadata);
		}
	}
}
