package kd.bos.mulimport.resolve.listerer;

/**
 * 五参 的 lambda functional
 *
 */
@FunctionalInterface
public interface FiveParamFunction<T1, T2, T3, T4, T5> {

    /**
     * 入参五个类型 无返回值
     * @param t1 t1
     * @param t2 t2
     * @param t3 t3
     * @param t4 t4
     * @param t5 t5
     */
    void accept(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5);
}
