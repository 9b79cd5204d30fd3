/*
 * Tracks the last refresh time. The field is volatile so one thread's refresh is seen by another,
 * and a new instance counts as just refreshed.
 */
package kd.bos.form.plugin.impt;

/**
 * 解析线程的心跳：解析每行时刷新，引入线程据此判断解析是否已停顿
 */
public class HeartBeat {

	// 超过 10 分钟没有刷新即视为超时
	private static final long TIME_OUT_MILLIS = 10L * 60 * 1000;

	private volatile long lastBeat = System.currentTimeMillis();

	public void refresh() {
		lastBeat = System.currentTimeMillis();
	}

	public boolean isTimeOut() {
		return System.currentTimeMillis() - lastBeat > TIME_OUT_MILLIS;
	}
}
