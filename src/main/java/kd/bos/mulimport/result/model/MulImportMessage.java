/*
 * Declares an empty class with no fields or methods.
 */
package kd.bos.mulimport.result.model;

public class MulImportMessage {
}
