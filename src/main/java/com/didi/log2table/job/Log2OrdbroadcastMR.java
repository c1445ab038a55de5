/*
 * Runs one daily MapReduce job that joins order records with order broadcast records by order id
 * and writes the joined rows as text. main picks a day, builds three input paths from configured
 * prefixes plus that day and the day before, clears the output folder, and then blocks until the
 * job ends, throwing if it fails.
 */
package com.didi.log2table.job;

import com.didi.log2table.job.mapper.OrdbroadcastMap;
import com.didi.log2table.job.reduce.OrdbroadcastReduce;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class Log2OrdbroadcastMR {

	public static void main(String[] args)
			throws IOException, InterruptedException, ClassNotFoundException, ParseException {
		Configuration conf = new Configuration();
		conf.addResource("configuration.xml");
		String customTime = "";
		// A day is taken from the arguments only when there is exactly one. Otherwise the
		// configuration key is used, and if that is missing, yesterday is used. Whichever value
		// wins must match yyyy/MM/dd, or the parse below fails.
		if (args != null && args.length == 1) {
			customTime = args[0];
		} else {
			customTime = conf.get("Log2OrdbroadcastMR.custom");
			if (customTime == null || customTime.equals("")) {
				DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, -1);
				customTime = df.format(cal.getTime());
			}
		}
		//根据配置获取创建任务实例
		Job job = new Job(conf, "ODS-Log2OrdbroadcastMR");
		
		//本job类(即本类的类名)
		job.setJarByClass(Log2OrdbroadcastMR.class);
		
		//map-reduce阶段 的 各 key-value类型
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		
		//本job的执行类
		job.setMapperClass(OrdbroadcastMap.class);
		job.setReducerClass(OrdbroadcastReduce.class);
		
		//输入，输出格式，当前为文本形式
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		
		// Each prefix is joined to the day with no separator added, so every configured prefix
		// must end where the date folder begins.
		String input = conf.get("Log2OrdbroadcastMR.input") + customTime;
		String input1 = conf.get("Log2OrdbroadcastMR.input1") + customTime;//ordbroadcast
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		Calendar cal = Calendar.getInstance();
		// Calendar steps back one day across month and year boundaries, so the first day of a
		// month maps to the last day of the month before. Broadcast records from that previous
		// day's folder are read alongside the current day's.
		cal.setTime(df.parse(customTime));
		cal.add(Calendar.DATE, -1);
		String customTime1 = df.format(cal.getTime());
		String input2 = conf.get("Log2OrdbroadcastMR.input1") + customTime1;//ordbroadcast
		String output = conf.get("Log2OrdbroadcastMR.output") + customTime;
		FileInputFormat.addInputPath(job, new Path(input));
		FileInputFormat.addInputPath(job, new Path(input1));
		FileInputFormat.addInputPath(job, new Path(input2));
		FileSystem fs = FileSystem.get(conf);
		// Removing the output first lets a rerun for the same day succeed, because
		// FileOutputFormat refuses an output directory that already exists.
		fs.delete(new Path(output));
		FileOutputFormat.setOutputPath(job, new Path(output));
		/**
		 * 提交任务
		 */
		if (!job.waitForCompletion(true)) {
			throw new IOException("job failed");
		}
	}
	
}
