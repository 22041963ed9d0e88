/*
 * Registers the plugin management singleton as an OSGi service when the bundle starts, then reads
 * the configuration, and unregisters the service on stop. The bundle context is kept in a static
 * field for other classes in the package.
 */
package brivanix;

import com.intel.dcm.intf.plugin.PluginMgmt;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

	private static BundleContext context;
	private ServiceRegistration reg;

	static BundleContext getContext() {
		return context;
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext c) throws Exception {
		Activator.context = c;
		reg = context.registerService(PluginMgmt.class.getName(), BrivaNixMgmt.getInstance(), null);
		// Configuration is read only after the service is registered.
		IbmCmmConfig.readConfig();
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext c) throws Exception {
		Activator.context = null;
		reg.unregister();
	}

}
