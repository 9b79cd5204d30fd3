package kd.bos.mulimport.resolve.listerer;

/**
 * 三参 的 lambda functional
 *
 */
@FunctionalInterface
public interface ThreeParamFunction<T1, T2, T3> {

    /**
     * 入参三个类型 无返回值
     * @param t1 t1
     * @param t2 t2
     * @param t3 t3
     */
    void accept(T1 t1, T2 t2, T3 t3);
}
