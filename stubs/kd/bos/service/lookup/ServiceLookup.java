// Stand-in for the host platform's class kd.bos.service.lookup.ServiceLookup.
package kd.bos.service.lookup;

/** Finds the deployed app serving an app id; everything runs in this one process here. */
public class ServiceLookup {
	/** The app id a service is routed to: the id itself. */
	public static String getServiceAppId(String appId) {
		return appId;
	}

	/** Whether an app is deployed as its own service: none is here. */
	public static boolean hasDeployedAppId(String appId) {
		return false;
	}
}
