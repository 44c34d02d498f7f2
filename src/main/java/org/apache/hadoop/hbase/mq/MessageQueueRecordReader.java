/*
 * Serves the messages of one queue partition as MapReduce records, keyed by a running count. The
 * constructor builds a consumer from the queue and stores the split's start and stop offsets;
 * initialize and close do nothing, so the constructor must supply all state. Each nextKeyValue
 * call hands out one buffered message and fetches a new batch of up to limit messages only when
 * the buffer is empty, moving the start offset to the response's next offset.
 */
package org.apache.hadoop.hbase.mq;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class MessageQueueRecordReader extends RecordReader<LongWritable, Message>{
	private final static Log LOG = LogFactory
			.getLog(MessageQueueRecordReader.class);
	
	private int partitionId;
	
	private Offset startOffset = null;
	private Offset stopOffset = null;
	
	/**
	 * Number of records returned so far, used as the key, so the first record has key 1 and keys
	 * rise by one per call.
	 */
	private long id = 0;

	private List<Message> messages = null;
	private Consumer consumer;
	private int limit = 1000;

	private Message message = null;

	private Configuration conf;
	
	public MessageQueueRecordReader(MessageQueue queue, int partitionId, Offset splitStart, Offset splitStop, Configuration conf) throws IOException {
		this.partitionId = partitionId;
		
		consumer = queue.createConsumer();
		
		this.conf = conf;
		
		startOffset = splitStart;
		stopOffset = splitStop;
	}

	public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
	}

  @Override
  public boolean nextKeyValue() throws IOException, InterruptedException {
    // With no start offset there is nothing to read, so the reader reports the end at once.
    if (null == startOffset){
      return false;
    }
    
    if (null == messages || messages.size() == 0) {
      Response response = consumer.fetch(partitionId, startOffset, stopOffset, limit);
      if (response != null) {
        // A fetched batch is kept only while the start offset is still below the stop offset, or
        // when there is no stop offset; otherwise it is dropped, though the start offset still
        // advances.
        if (null == stopOffset || startOffset.compareTo(stopOffset) < 0) {
          messages = response.getMessage();
        }
        startOffset = response.nextOffset();
      }
    }

    // A null response or an empty batch leaves the buffer empty, which ends the input.
    if (null == messages || messages.size() == 0) {
      return false;
    }

    id++;
    message = messages.remove(0);
    return true;
  }
	
  
  @Override
  public LongWritable getCurrentKey() throws IOException, InterruptedException {
    return new LongWritable(id);
  }

  @Override
  public Message getCurrentValue() throws IOException, InterruptedException {
    return message;
  }

  @Override
  public float getProgress() throws IOException, InterruptedException {
    return 0;
  }

	@Override
	public void close() throws IOException {
	}

}
