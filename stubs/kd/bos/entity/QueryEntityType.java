// Stand-in for the host platform's class kd.bos.entity.QueryEntityType.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A query entity: a main entity joined with other entities.
 */
public class QueryEntityType extends MainEntityType {

	private String entityName;
	private MainEntityType mainEntityType;
	private final List<MainEntityType> joinEntityTypes = new ArrayList<>();

	public QueryEntityType() {
	}

	public QueryEntityType(String name) {
		super(name);
	}

	@Override
	protected void copyTo(EntityType copy) {
		super.copyTo(copy);
		QueryEntityType type = (QueryEntityType) copy;
		type.entityName = entityName;
		type.mainEntityType = mainEntityType;
		type.joinEntityTypes.addAll(joinEntityTypes);
	}

	/** The number of the main entity. */
	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public MainEntityType getMainEntityType() {
		return mainEntityType;
	}

	public void setMainEntityType(MainEntityType mainEntityType) {
		this.mainEntityType = mainEntityType;
	}

	/** The joined entities. */
	public List<MainEntityType> getAllJoinEntityType() {
		return joinEntityTypes;
	}
}
