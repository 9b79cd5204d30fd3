/*
 * Lists resolver stages as no-op default methods that implementations override as needed, and
 * requires access to the shared MulImportContext.
 */
package kd.bos.mulimport.resolve.service;

import kd.bos.mulimport.resolve.context.MulImportContext;

public interface IMulImportResolveService {

    /**
     * Resource group name passed to ResManager.loadKDString for localized messages.
     */
    String BOS_IMPORT = "bos-import";

    default void collect() {
    }

    default void loadBaseData() {
    }

    default void loadUpdateDataSource() {
    }

    default void convert() {
    }

    default void manageData() {
    }

    MulImportContext getMulImportContext();

}
