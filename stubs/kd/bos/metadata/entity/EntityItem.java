// Stand-in for the host platform's class kd.bos.metadata.entity.EntityItem.
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractElement;

/**
 * An item of entity metadata; T is the runtime property it stands for.
 */
public class EntityItem<T> extends AbstractElement {
}
