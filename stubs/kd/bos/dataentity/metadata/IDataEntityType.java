// Stand-in for the host platform's class kd.bos.dataentity.metadata.IDataEntityType.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * An entity type: a name and its properties. Entity metadata classes implement it.
 */
public interface IDataEntityType {

	String getName();

	LocaleString getDisplayName();

	IDataEntityType getParent();

	DataEntityPropertyCollection getProperties();

	ISimpleProperty getPrimaryKey();

	Object createInstance();
}
