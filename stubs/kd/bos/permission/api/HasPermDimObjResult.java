// Stand-in for the host platform's class kd.bos.permission.api.HasPermDimObjResult.
package kd.bos.permission.api;

/** The dimension objects (orgs) a user holds a permission on; here always all of them. */
public class HasPermDimObjResult {
}
