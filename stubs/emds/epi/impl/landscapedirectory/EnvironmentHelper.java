// Stand-in for the platform's emds.epi.impl.landscapedirectory.EnvironmentHelper.
package emds.epi.impl.landscapedirectory;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.impl.server.Security;

import java.util.ArrayList;
import java.util.List;

/**
 * The choices of landscape entry properties, and the references they name.
 */
public class EnvironmentHelper {
	/** The unique names of the credentials of a type, "<empty>" first if allowed. */
	public static String[] getOptionList(String scenarioId, boolean allowEmpty, String credentialType) {
		Security security = (Security) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
		List<String> names = security.getNames(CredentialType.valueOf(credentialType));
		return buildOptions(allowEmpty, names.toArray(new String[0]));
	}

	public static String[] buildOptions(boolean allowEmpty, String[] values) {
		List<String> options = new ArrayList<>();
		if (allowEmpty) {
			options.add("<empty>");
		}
		options.addAll(List.of(values));
		return options.toArray(new String[0]);
	}

	/** The reference a property value names; none for an empty value. */
	public static <T> NamedReference<T> findReferenceByLocalId(String scenarioId, String value) {
		if (value == null || value.isEmpty() || "<empty>".equals(value)) {
			return null;
		}
		return new NamedReference<T>(value);
	}
}
