/*
 * Features subclass made Serializable with no added state; MulDynamicColElement.writeObject puts
 * it on a field before writing.
 */
package kd.bos.mulimport.resolve.model;

import java.io.Serializable;

import kd.bos.entity.Features;

/**
 * 为序列化方式传递而设置的Features
 *
 */
public class MulDynamicColSerFeature extends Features implements Serializable {

    private static final long serialVersionUID = -6168114461193211241L;
}
