/*
 * Serializable holder that groups a list of MulNodeDetailVo under one main type name, the
 * list-valued counterpart of MulOneNodeInfoVo.
 */
package kd.bos.mulimport.resolve.model;

import java.io.Serializable;
import java.util.List;

public class MulTreeNodeVo implements Serializable {

    private static final long serialVersionUID = -3201138171945424538L;

    private String mainTypeName;

    /**
     * Kept by reference and null after the no-argument constructor, so callers must check it
     * before iterating.
     */
    private List<MulNodeDetailVo> mulNodeDetailVoList;

    public MulTreeNodeVo() {
    }

    public MulTreeNodeVo(String mainTypeName, List<MulNodeDetailVo> mulNodeDetailVoList) {
        this.mainTypeName = mainTypeName;
        this.mulNodeDetailVoList = mulNodeDetailVoList;
    }

    public String getMainTypeName() {
        return mainTypeName;
    }

    public void setMainTypeName(String mainTypeName) {
        this.mainTypeName = mainTypeName;
    }

    public List<MulNodeDetailVo> getMulNodeDetailVoList() {
        return mulNodeDetailVoList;
    }

    public void setMulNodeDetailVoList(List<MulNodeDetailVo> mulNodeDetailVoList) {
        this.mulNodeDetailVoList = mulNodeDetailVoList;
    }
}
