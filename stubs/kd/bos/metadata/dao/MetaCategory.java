// Stand-in for the host platform's class kd.bos.metadata.dao.MetaCategory.
package kd.bos.metadata.dao;

/**
 * The kinds of stored metadata.
 */
public enum MetaCategory {
	/**
	 * Only Entity is defined here; the platform's enum also has Form, among others.
	 */
	Entity
}
