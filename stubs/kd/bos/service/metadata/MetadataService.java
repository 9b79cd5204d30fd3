// Stand-in for the host platform's class kd.bos.service.metadata.MetadataService.
package kd.bos.service.metadata;

public interface MetadataService {
	/** The configuration of an entity's operation as JSON, or null when it has none. */
	String loadEntityOperationMeta(String entityNum, String opKey);
}
