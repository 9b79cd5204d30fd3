/*
 * Import strategy type with no members, tagged as an IMulImportStrategy.
 */
package kd.bos.mulimport.impt;

public class MulImportOrderStrategy implements IMulImportStrategy {
}
