// Stand-in for the host platform's class kd.bos.mvc.list.ListView.
package kd.bos.mvc.list;

/**
 * The view of a bill list.
 */
public abstract class ListView extends AbstractListView {
}
