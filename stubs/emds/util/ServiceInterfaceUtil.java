// Stand-in for the platform's emds.util.ServiceInterfaceUtil.
package emds.util;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.ServiceInterface;
import emds.util.type.Parameter;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Creates and updates the service interfaces of channels in a scenario.
 */
public class ServiceInterfaceUtil {
	private static final AtomicLong ids = new AtomicLong(1000000);
	private final ProcessScenario scenario;

	public ServiceInterfaceUtil(ProcessScenario scenario) {
		this.scenario = scenario;
	}

	@SuppressWarnings("unchecked")
	public void createDefaultServiceInterface(Channel channel, ServiceExchangePattern pattern, String name, boolean response,
			List<Parameter> parameters) {
		ServiceInterface serviceInterface = new ServiceInterface(channel.getProcessScenarioID(), ids.incrementAndGet());
		serviceInterface.setName(name);
		serviceInterface.setParameter(parameters);
		scenario.store(serviceInterface);
		channel.setDefaultOperation(serviceInterface.getReference());
	}

	public void prepareInterface(Reference<ServiceInterface> operation, List<Parameter> parameters) {
		ServiceInterface serviceInterface = scenario.load(operation);
		serviceInterface.setParameter(parameters);
		scenario.store(serviceInterface);
	}
}
