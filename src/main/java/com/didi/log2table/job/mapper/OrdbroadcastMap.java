/*
 * Emits each line keyed by order id and tagged by its source, so both kinds of record for one
 * order meet in the same reduce call. Lines whose file path contains the marker tested below are
 * orders and yield a value starting with "order-flag". Every other line is a broadcast record that
 * yields four fields joined by "||". Malformed lines are printed, counted and dropped.
 */
package com.didi.log2table.job.mapper;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class OrdbroadcastMap extends Mapper<LongWritable, Text, Text, Text> {
	
    /**
     * These objects are reused for every record; overwriting them on the next call is fine because
     * each write serializes their current contents.
     */
    private Text k = new Text();
    private Text v = new Text();
    
    private static final String SEPARATOR = "||";
	
	@Override
	public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
		
		String line = value.toString(); // 接收到的map数据，每行的字符偏移量（key，long型） + 字符串（value，String型）
		
		String path = ((FileSplit) context.getInputSplit()).getPath().toString();
		
		if(path.toLowerCase().contains("mysql")){//订单
			//读取每条数据，并以"||"分割
			String[] fields = line.split("\\|\\|", 38);
			
			if (fields.length != 38) {
				System.out.println(line);
				context.getCounter("records", "order length invalid").increment(1);
				return;
			}
			
			//说明 : fields[] 为一条完整数据   fields[0] 为某个字段值
			
			//order_id 会跟mysql中的订单id进行关联
			String oid = fields[0];
			String type = fields[5];
			String channel = fields[31];
			String area = fields[32];
			
			k.set(oid);
			//order-flag : 标记订单
			v.set("order-flag" + SEPARATOR + type + SEPARATOR + channel + SEPARATOR + area);
			
			//设置全局计数器，当一条数据处理完成后，全局计数器加1(name为order，group为records)
			context.getCounter("records", "order").increment(1);
			
			//发送到reduce阶段
	    	context.write(k, v);
			
		} else {//ordbroadcast
			// Broadcast lines are separated by a single pipe. The limit of 12 likewise means only
			// lines with fewer than 12 fields are rejected.
			String[] fields = line.split("\\|", 12);
			
			if (fields.length != 12) {
				System.out.println(line);
				context.getCounter("records", "Ordbroadcast length invalid").increment(1);
				return;
			}
			String oid = fields[1];
			String time = fields[0];
			String did = fields[2];
			String bonus = fields[3];
			String strategy = fields[8];

			k.set(oid);
			v.set(time + SEPARATOR + did + SEPARATOR + bonus + SEPARATOR + strategy);
			context.getCounter("records", "Ordbroadcast").increment(1);
			context.write(k, v);
		}
	    
	}
	
}
