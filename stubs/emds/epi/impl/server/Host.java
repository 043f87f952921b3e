// Stand-in for the platform's server: deploys landscape entries and channels, and runs channels.
package emds.epi.impl.server;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.decl.server.security.SecurityService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.namespace.QName;

/**
 * The platform's part in running channels: its services, deploying entries and channels
 * (with the channel classes' static onDeploy/onUnDeploy hooks), and starting channels.
 */
public class Host {
	public static EnvironmentSettings settings() {
		return (EnvironmentSettings) ServiceRegistry.getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsService.class);
	}

	public static Security security() {
		return (Security) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
	}

	public static Landscape landscape() {
		return (Landscape) ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
	}

	public static EventEngine events() {
		return (EventEngine) ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
	}

	public static void deploy(EnvironmentEntry entry) {
		landscape().deploy(entry);
	}

	/** Deploys a channel: calls the channel class's static onDeploy hook, if it has one. */
	public static void deploy(Class<?> channelClass, Channel config) throws EpiBaseException {
		callHook(channelClass, "onDeploy", config);
	}

	public static void unDeploy(Class<?> channelClass, Channel config) throws EpiBaseException {
		callHook(channelClass, "onUnDeploy", config);
	}

	private static void callHook(Class<?> channelClass, String hook, Channel config) throws EpiBaseException {
		try {
			Method method = channelClass.getMethod(hook, Channel.class);
			method.invoke(null, config);
		} catch (NoSuchMethodException e) {
			// the channel class has no such hook
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof EpiBaseException) {
				throw (EpiBaseException) e.getCause();
			}
			throw new TechnicalException(e.getCause(), false);
		} catch (IllegalAccessException e) {
			throw new TechnicalException(e, false);
		}
	}

	public static <T extends OutboundChannel> T start(T channel, Channel config) throws EpiBaseException {
		channel.setName(new QName(config.getName()));
		channel.init(config);
		channel.start();
		return channel;
	}

	public static <T extends InboundChannel> T start(T channel, Channel config, EventPublisher publisher) throws EpiBaseException {
		channel.setName(new QName(config.getName()));
		channel.setRequiredQOS(new ChannelQOSLevel());
		channel.assignEventPublisher(publisher);
		channel.init(config);
		channel.start();
		return channel;
	}
}
