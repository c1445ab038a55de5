/*
 * Completes the join for one order id. It takes type, channel and area from the tagged order value
 * and buffers every broadcast value. It then writes one nine-column "||" row per buffered
 * broadcast, with "0" as the first column. Keys with broadcasts but no order record still produce
 * rows, with the order columns left at their initial values. Keys with only an order record
 * produce nothing.
 */
package com.didi.log2table.job.reduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class OrdbroadcastReduce extends Reducer<Text, Text, Text, NullWritable>{

	private Text k = new Text();
	private static final String SEPARATOR = "||";
	
	 /**
	 * 根据订单Id，join操作
	 * */

	@Override
	public void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {
		
		//订单表信息
		boolean orderFlag = false;
		boolean ordbroadcastFlag = false;
		String type = "";
		String channel = "";
		String area = "";
		
		//orderBroadcast列表信息
		List<String> list = new ArrayList<>();
		
		//获取map发来的所有values值
		for (Text val : values) {
			//获取每个value字段
			String v = val.toString();
			//根据||分割value字段
			String[] vs = v.split("\\|\\|", 4);
			//订单数据
			if (vs[0].equals("order-flag")) {
				//将标记赋值
				orderFlag = true;
				type = vs[1];
				channel = vs[2];
				area = vs[3];
			} else {//广播数据
				//将标记赋值
				ordbroadcastFlag = true;
				// Each value is copied into a String because Hadoop reuses the same Text object
				// while iterating over values.
				list.add(val.toString());
			}
		}
		
		/**
		 * 根据标记进行合并处理
		 */
		//当订单信息流(order-flag)和广播信息流(list)的数据都有时，合并
		if (orderFlag && ordbroadcastFlag) {
			for (String s : list) {
				//设置全局计数器，当一条数据处理完成后，全局计数器的join加1(name为join，group为records)
				context.getCounter("records", "join").increment(1);
				String[] strs = s.split("\\|\\|", 4);
				
				//接收到的广播信息
				String time = strs[0];
				String did = strs[1];
				String bonus = strs[2];
				String strategy = strs[3];
				
				String statId ="0";
				
				//k为输出的一条完整记录
				k.set(statId + SEPARATOR + time + SEPARATOR + channel + SEPARATOR + area + SEPARATOR + key.toString() + SEPARATOR + did + SEPARATOR + bonus + SEPARATOR + strategy + SEPARATOR + type);
				
				//输出
				context.write(k, NullWritable.get());
			}
		} else { //否则，输出未关联到订单信息的广播数据
			for (String s : list) {
				//设置全局计数器，当一条数据处理完成后，全局计数器的unjoin加1(name为unjoin，group为records)
				context.getCounter("records", "unjoin").increment(1);
				String[] strs = s.split("\\|\\|", 4);
				
				//接收到的广播信息
				String time = strs[0];
				String did = strs[1];
				String bonus = strs[2];
				String strategy = strs[3];
				
				String statId ="0";
				
				//k为输出的一条完整记录
				k.set(statId + SEPARATOR + time + SEPARATOR + channel + SEPARATOR + area + SEPARATOR + key.toString() + SEPARATOR + did + SEPARATOR + bonus + SEPARATOR + strategy + SEPARATOR + type);
				
				//输出
				context.write(k, NullWritable.get());
			}
		}

	}
	
	
}
