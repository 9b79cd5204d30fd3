/*
 * Pairs a main type name with a single MulNodeDetailVo in a serializable holder. It has a
 * no-argument constructor, an all-fields constructor, and getters and setters. MulTreeNodeVo holds
 * the same name with a list of details instead.
 */
package kd.bos.mulimport.resolve.model;

import java.io.Serializable;

public class MulOneNodeInfoVo implements Serializable {

    private static final long serialVersionUID = 3797813721614242344L;

    private String mainTypeName;

    private MulNodeDetailVo mulNodeDetailVo;

    public MulOneNodeInfoVo() {
    }

    public MulOneNodeInfoVo(String mainTypeName, MulNodeDetailVo mulNodeDetailVo) {
        this.mainTypeName = mainTypeName;
        this.mulNodeDetailVo = mulNodeDetailVo;
    }

    public String getMainTypeName() {
        return mainTypeName;
    }

    public void setMainTypeName(String mainTypeName) {
        this.mainTypeName = mainTypeName;
    }

    public MulNodeDetailVo getMulNodeDetailVo() {
        return mulNodeDetailVo;
    }

    public void setMulNodeDetailVo(MulNodeDetailVo mulNodeDetailVo) {
        this.mulNodeDetailVo = mulNodeDetailVo;
    }
}
