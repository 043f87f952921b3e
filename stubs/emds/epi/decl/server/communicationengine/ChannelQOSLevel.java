// Stand-in for the platform's emds.epi.decl.server.communicationengine.ChannelQOSLevel.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.common.QualityOfService;

/**
 * The quality of service a channel works at.
 */
public class ChannelQOSLevel {
	private QualityOfService qos = QualityOfService.VOLATILE;
	private boolean optimizeForMassdata;

	/** Takes over what another level requires. */
	public void combine(ChannelQOSLevel required) {
		if (required == null) {
			return;
		}
		qos = required.qos;
		optimizeForMassdata |= required.optimizeForMassdata;
	}

	public boolean isOptimizeForMassdata() {
		return optimizeForMassdata;
	}

	public QualityOfService getQos() {
		return qos;
	}
}
