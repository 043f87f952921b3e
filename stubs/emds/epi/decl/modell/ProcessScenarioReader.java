// Stand-in for the platform's emds.epi.decl.modell.ProcessScenarioReader.
package emds.epi.decl.modell;

/**
 * Reads the elements of a process scenario.
 */
public interface ProcessScenarioReader {
	<T> T load(Reference<T> reference);
}
