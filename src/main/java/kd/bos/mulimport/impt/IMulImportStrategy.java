/*
 * Marker interface for import strategies; it declares no methods.
 */
package kd.bos.mulimport.impt;

public interface IMulImportStrategy {
}
