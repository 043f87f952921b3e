// Stand-in for the platform's emds.util.ParameterParser.
package emds.util;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A text with parameters written as $(name), or between another prefix and suffix;
 * a null text is the empty text.
 */
public class ParameterParser {
	/** The parts of the text: literal text at even indices, parameter names at odd ones. */
	private final List<String> parts = new ArrayList<>();

	public ParameterParser(String text) throws ConfigurationException {
		this("$(", ")", text);
	}

	public ParameterParser(String prefix, String suffix, String text) throws ConfigurationException {
		String rest = text == null ? "" : text;
		int start;
		while ((start = rest.indexOf(prefix)) >= 0) {
			int end = rest.indexOf(suffix, start + prefix.length());
			if (end < 0) {
				throw new ConfigurationException("parameter not closed by '" + suffix + "' in: " + text);
			}
			parts.add(rest.substring(0, start));
			parts.add(rest.substring(start + prefix.length(), end));
			rest = rest.substring(end + suffix.length());
		}
		parts.add(rest);
	}

	/** The names of the $(name) parameters of a text. */
	public static List<String> parseParameters(String text) throws ConfigurationException {
		List<String> names = new ArrayList<>();
		List<String> parts = new ParameterParser(text).parts;
		for (int i = 1; i < parts.size(); i += 2) {
			names.add(parts.get(i));
		}
		return names;
	}

	public boolean hasParameters() {
		return parts.size() > 1;
	}

	/** The text with each parameter replaced by its argument ("" for a missing one). */
	public String buildText(Map<String, Object> arguments) {
		StringBuilder text = new StringBuilder(parts.get(0));
		for (int i = 1; i < parts.size(); i += 2) {
			Object value = arguments.get(parts.get(i));
			text.append(value == null ? "" : String.valueOf(value)).append(parts.get(i + 1));
		}
		return text.toString();
	}

	/** The text with each parameter replaced by its name and the dummy text, for validation. */
	public String buildDummyText(String dummy) {
		StringBuilder text = new StringBuilder(parts.get(0));
		for (int i = 1; i < parts.size(); i += 2) {
			text.append(parts.get(i)).append(dummy).append(parts.get(i + 1));
		}
		return text.toString();
	}

	/** The text with each parameter replaced by what the callback gives for it. */
	public String resolveWithParameterHook(DynamicParameterCallback callback) throws EpiBaseException {
		StringBuilder text = new StringBuilder(parts.get(0));
		for (int i = 1; i < parts.size(); i += 2) {
			text.append(callback.resolveParameter(parts.get(i))).append(parts.get(i + 1));
		}
		return text.toString();
	}
}
