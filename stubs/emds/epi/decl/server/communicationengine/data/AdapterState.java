// Stand-in for the platform's emds.epi.decl.server.communicationengine.data.AdapterState.
package emds.epi.decl.server.communicationengine.data;

import java.util.Map;

/**
 * The state of a channel as the platform's monitor shows it.
 */
public class AdapterState {
	private int adapterState;
	private Map<String, Object> detailInfo;
	private String lastError;

	public void setAdapterState(int adapterState) {
		this.adapterState = adapterState;
	}

	public Map<String, Object> getDetailInfo() {
		return detailInfo;
	}

	public void setDetailInfo(Map<String, Object> detailInfo) {
		this.detailInfo = detailInfo;
	}

	public String getLastError() {
		return lastError;
	}

	public void setLastError(String lastError) {
		this.lastError = lastError;
	}
}
