// Stand-in for the platform's emds.epi.decl.server.communicationengine.data.AdapterDetailList.
package emds.epi.decl.server.communicationengine.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The details of a channel's state, by name.
 */
public class AdapterDetailList {
	private final Map<String, Object> data = new LinkedHashMap<>();

	public void addAdapterDetail(String group, String name, Object value) {
		data.put(name, value);
	}

	public Map<String, Object> getData() {
		return data;
	}
}
