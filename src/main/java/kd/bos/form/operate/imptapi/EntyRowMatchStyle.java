/*
 * Lists the ways entry rows in imported data are matched to existing entry rows, each identified
 * by a fixed integer code that is used for conversion from int.
 */
package kd.bos.form.operate.imptapi;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;

public enum EntyRowMatchStyle {

    /**
     * 根据分录所在的位置来匹配
     */
    Postion(0),
    /**
     * 根据分录ID来匹配
     */
    PrimaryKey(1),
    /**
     * 根据EXCEL文件的顺序来匹配，（先匹配到第0条，然后匹配到第1条...)
     */
    Seq(2),
    /**
     * 只有一条分录匹配，该方式是根据分录的唯一行来更新
     */
    OnlyEntry(3);

    private final int nCode;

    private EntyRowMatchStyle(int _nCode) {
        this.nCode = _nCode;
    }

    public int getValue() {
        return this.nCode;
    }

    /**
     * This overloads the built-in valueOf(String) by scanning values() for the code. An unknown
     * code such as 5 throws KDException instead of returning null.
     */
    public static EntyRowMatchStyle valueOf(int value) {
        //    手写的从int到enum的转换函数
        for (EntyRowMatchStyle item : values()) {
            if (item.getValue() == value) {
                return item;
            }
        }
        throw new KDException(String.format(ResManager.loadKDString("无法把数值%d转换为RuntimeMetaType枚举类型",
                "EntyRowMatchStyle_0", "bos-form-core"),value));
    }
}
