// Stand-in for the host platform's class kd.bos.service.report.local.QueueProducer.
package kd.bos.service.report.local;

import kd.bos.entity.report.ReportCotent;

/**
 * Hands monitor reports to the report queue.
 */
public class QueueProducer {

	/**
	 * The stand-in host runs no report service, so the report is dropped.
	 */
	public static void produce(ReportCotent reportCotent) {
	}
}
