/*
 * Declares an empty public class with no fields or methods.
 */
package kd.bos.mulimport.resolve.service;

public class MulImportFlexDataService {
}
