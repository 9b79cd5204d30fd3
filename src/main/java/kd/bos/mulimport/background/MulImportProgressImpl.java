/*
 * Reports a multi-entity import's progress to the scheduler's task store. It turns finished and
 * total bill counts into a percentage, passes it through the step-plugin utility, and when the
 * user chose a first-import run it recalculates the percentage by import stage. The result is
 * written with a localized "processed X of Y" description against the task ID given at
 * construction.
 */
package kd.bos.mulimport.background;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mulimport.stepplugin.util.MulImportStepPluginUtil;
import kd.bos.schedule.executor.ExecutorService;

/**
 * 多实体导入进度接口实现类
 */
public class MulImportProgressImpl implements MulImportProgress {
    private final Log log = LogFactory.getLog(MulImportProgressImpl.class);

    public static final String BOS_IMPORT = "bos-import";

    /**
     * 后台任务ID
     */
    private final String taskId;

    public MulImportProgressImpl(String taskId) {
        this.taskId = taskId;
    }

    /**
     * 反馈进度百分比
     */
    @Override
    public void feedbackProgress(int finishBillNum, int totalBillNum, boolean isFirstImport, boolean chooseFirstImport) {
        // The double division keeps the fraction, so 30 of 120 gives 25.0 rather than 0 from
        // integer division.
        double rate = (double) finishBillNum / totalBillNum * 100;
        rate = MulImportStepPluginUtil.resetRate(rate);
        if (chooseFirstImport) {
            // 按导入阶段重新计算进度
            rate = MulImportStepPluginUtil.reCalculateRate(isFirstImport, rate);
        }
        String desc = String.format(ResManager.loadKDString("已处理 %1$s 条/%2$s 张单据", "ImportDataProgressFormPlugin_2", BOS_IMPORT, new Object[0]),
                finishBillNum, totalBillNum);
        ExecutorService executorService = ExecutorService.getInstance();
        // The cast drops the fraction: 33.9 is stored as 33.
        executorService.getObjectFactory().getTaskDao().updateProgress(taskId, (int) rate, desc, null);
    }
}
