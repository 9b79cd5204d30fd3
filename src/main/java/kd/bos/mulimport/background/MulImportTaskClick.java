/*
 * Handles a click on a background import task. While the task is still running, it opens the
 * progress dialog on the page that launched the import. Once the task has ended, it opens the
 * import result bill and flags the task for clearing. Both paths need the parent view to still be
 * open, and the progress path also needs the job form info. In either case, form actions are then
 * pushed to the parent page.
 */
package kd.bos.mulimport.background;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * 导入后台任务菜单自定义实现类
 */
public class MulImportTaskClick extends AbstractTaskClick {

    /**
     * Page-cache key on the parent view holding the primary key of the import result bill.
     */
    private static final String IMPORT_RESULT_PK = "import_result_pk";

    private static final String BOS_MULTI_IMPORT_RESULT = "bos_multi_import_result";

    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        TaskInfo taskInfo = queryTask();
        // No task found means there is nothing to show.
        if (taskInfo == null) {
            return;
        }

        // 未完成，显示导入进度
        if (!taskInfo.isTaskEnd()) {
            showProgress();
        } else {
            // 已完成，显示导入结果
            showImportResult();
            // Only a finished task is flagged for clearing; a running one is left in place.
            e.setClearTask(true);
        }

        IFormView view = this.getParentView();
        // When the parent page is not the main view, the main view sends the parent's queued
        // actions, since the forms above were shown from the parent.
        if (view != null && !StringUtils.equals(this.getMainView().getPageId(), view.getPageId())) {
            this.getMainView().sendFormAction(view);
        }
    }

    /**
     * 显示导入进度
     */
    private void showProgress() {
        // A progress form already recorded as open is not opened again.
        if (isExistProgressForm()) {
            return;
        }

        IFormView view = getParentView();
        JobFormInfo jobFormInfo = getJobFormInfo();

        // Without the launching list page or the job info, the dialog cannot be built, so the user
        // is told the page has closed.
        if (view != null && jobFormInfo != null) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bos_multi_import_progress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> customParams = showParameter.getCustomParams();
            // The job's own parameters are copied first. The serialized job info and the task ID
            // are then added so the progress form can identify the job and task.
            customParams.putAll(jobFormInfo.getParams());

            // 后台任务界面信息及任务id
            String jobInfo = SerializationUtils.toJsonString(jobFormInfo);
            customParams.put("import_mul_jobforminfo", jobInfo);
            customParams.put("mul_import_taskid", this.getTaskId());
            view.showForm(showParameter);
            // Remembers the page ID of the new progress dialog.
            setProgressPageId(showParameter.getPageId());
        } else {
            getMainView().showMessage(ResManager.loadKDString("启动导入任务的列表界面已关闭，无法再打开导入进度界面", "ImportTaskClick_0", "bos-import", new Object[0]));
        }
    }

    /**
     * 显示导入结果
     */
    private void showImportResult() {
        IFormView view = getParentView();
        if (view == null) {
            return;
        }

        // The result bill is opened by the primary key the parent page cached.
        String pkId = (String) view.getPageCache().get(IMPORT_RESULT_PK);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(BOS_MULTI_IMPORT_RESULT);
        parameter.setParentFormId(view.getFormShowParameter().getFormId());
        parameter.setParentPageId(view.getPageId());
        parameter.setPkId(pkId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);

        // The parent view sends its own queued actions, since the result form was shown from it.
        view.sendFormAction(view);
    }

}
