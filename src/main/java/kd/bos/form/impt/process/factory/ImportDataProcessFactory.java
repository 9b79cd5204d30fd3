/*
 * Builds the list of import processes for one form view. It creates a fixed set of four process
 * objects and sorts them ascending by the rank of each one's priority(), and that sorted order is
 * the order the import runs them in.
 */
package kd.bos.form.impt.process.factory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.impt.process.ImportDataProcess;
import kd.bos.form.impt.process.impl.ConvertDataEntityProcessFast;
import kd.bos.form.impt.process.impl.CreateDataEntityProcessFast;
import kd.bos.form.impt.process.impl.SaveDataEntityProcess;
import kd.bos.form.impt.process.impl.SearchAndFillPkIdProcess;

public class ImportDataProcessFactory {
    private final IFormView formView;

    public ImportDataProcessFactory(IFormView formView) {
        this.formView = formView;
    }

    public List<ImportDataProcess> newInstances() {
        List<ImportDataProcess> importDataProcesses = new ArrayList<>(8);
        injectImportDataProcess(importDataProcesses);
        // Run order comes from each process's priority rank, not from the order of the add calls
        // below. List.sort is stable, so processes with equal ranks keep their insertion order.
        importDataProcesses.sort(Comparator.comparingInt(firstProcess -> firstProcess.priority().getPriority()));
        return importDataProcesses;
    }

    /**
     * 以下每个节点的实现类都有必要定义优先级，方便扩展时知道自己放什么位置。
     * <br /><br />
     * 注意：具体实现类的构造函数是无参数的，不要弄有参数。
     */
    private void injectImportDataProcess(List<ImportDataProcess> importDataProcesses) {
        // Each implementation is created with its no-argument constructor, so any setup it needs
        // must happen after construction.
        importDataProcesses.add(new SearchAndFillPkIdProcess());
        importDataProcesses.add(new CreateDataEntityProcessFast());
        importDataProcesses.add(new ConvertDataEntityProcessFast());
        importDataProcesses.add(new SaveDataEntityProcess());
    }

}
