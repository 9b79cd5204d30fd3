/*
 * Declares an empty class with no members.
 */
package kd.bos.mulimport.resolve.model;

public class MulImportModelFactory {
}
