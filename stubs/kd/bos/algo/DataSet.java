// Stand-in for the host platform's class kd.bos.algo.DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Query result rows, read once from start to end.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

	private final List<Row> rows;
	private int next;

	public DataSet(List<Row> rows) {
		this.rows = new ArrayList<>(rows);
	}

	@Override
	public boolean hasNext() {
		return next < rows.size();
	}

	@Override
	public Row next() {
		if (!hasNext()) {
			throw new java.util.NoSuchElementException();
		}
		return rows.get(next++);
	}

	/** The rows not read yet. */
	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	@Override
	public void close() {
	}
}
