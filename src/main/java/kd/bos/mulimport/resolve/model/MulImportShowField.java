/*
 * Pairs a field key with a display name. Both are set in the constructor and can be replaced
 * through setters.
 */
package kd.bos.mulimport.resolve.model;

public class MulImportShowField {

    private String filedKey;
    private String filedName;

    public MulImportShowField(String filedKey, String filedName) {
        this.filedKey = filedKey;
        this.filedName = filedName;
    }

    public String getFiledKey() {
        return filedKey;
    }

    public void setFiledKey(String filedKey) {
        this.filedKey = filedKey;
    }

    public String getFiledName() {
        return filedName;
    }

    public void setFiledName(String filedName) {
        this.filedName = filedName;
    }
}
