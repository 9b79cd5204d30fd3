/*
 * Holds the outcome of the file check and the data check, each with an error message. The fields
 * have no setters, so a result is filled either by the builder or left at its defaults.
 */
package kd.bos.mulimport.resolve.model;

/**
 * 导入数据校验结果
 */
public class MulImportValidateResult {

    // 多数据项文件校验成功与否
    private boolean fileCheckPassed = true;
    // 多数据项数据校验成功与否
    private boolean dataCheckPassed = true;
    // 文件校验错误消息
    private String fileCheckErrorMsg;
    // 数据校验错误消息
    private String dataCheckErrorMsg;

    public boolean isFileCheckPassed() {
        return fileCheckPassed;
    }

    public boolean isDataCheckPassed() {
        return dataCheckPassed;
    }

    public String getFileCheckErrorMsg() {
        return fileCheckErrorMsg;
    }

    public String getDataCheckErrorMsg() {
        return dataCheckErrorMsg;
    }

    /**
     * Builder booleans default to false. A result built without withFileCheckPassed and
     * withDataCheckPassed therefore reports both checks as failed, and the messages stay null
     * unless set.
     */
    public static final class MulImportValidateResultBuilder {
        private boolean fileCheckPassed;
        private boolean dataCheckPassed;
        private String fileCheckErrorMsg;
        private String dataCheckErrorMsg;

        /**
         * Private, so builders are obtained only through aMulImportValidateResult.
         */
        private MulImportValidateResultBuilder() {
        }

        public static MulImportValidateResultBuilder aMulImportValidateResult() {
            return new MulImportValidateResultBuilder();
        }

        public MulImportValidateResultBuilder withFileCheckPassed(boolean fileCheckPassed) {
            this.fileCheckPassed = fileCheckPassed;
            return this;
        }

        public MulImportValidateResultBuilder withDataCheckPassed(boolean dataCheckPassed) {
            this.dataCheckPassed = dataCheckPassed;
            return this;
        }

        public MulImportValidateResultBuilder withFileCheckErrorMsg(String fileCheckErrorMsg) {
            this.fileCheckErrorMsg = fileCheckErrorMsg;
            return this;
        }

        public MulImportValidateResultBuilder withDataCheckErrorMsg(String dataCheckErrorMsg) {
            this.dataCheckErrorMsg = dataCheckErrorMsg;
            return this;
        }

        /**
         * Copies the current builder values into a new result. A builder can be reused, and each
         * build gives a separate object.
         */
        public MulImportValidateResult build() {
            MulImportValidateResult mulImportValidateResult = new MulImportValidateResult();
            mulImportValidateResult.dataCheckErrorMsg = this.dataCheckErrorMsg;
            mulImportValidateResult.dataCheckPassed = this.dataCheckPassed;
            mulImportValidateResult.fileCheckErrorMsg = this.fileCheckErrorMsg;
            mulImportValidateResult.fileCheckPassed = this.fileCheckPassed;
            return mulImportValidateResult;
        }
    }
}
