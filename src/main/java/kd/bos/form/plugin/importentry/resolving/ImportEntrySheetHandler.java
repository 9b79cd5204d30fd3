/*
 * Reads one entry sheet row by row and hands grouped data to a queue. Row 0 names the entry and
 * picks its logger, row 2 holds field names, and row 3 together with row 2 builds the column
 * mapping. Later rows are pushed into one JSON accumulator per entry. When a row starts a new
 * entry row, a clone of the accumulator is queued with its first and last sheet row, and
 * endDocument queues the rest. Rows must arrive in order, since state carries from one call to the
 * next.
 */
package kd.bos.form.plugin.importentry.resolving;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.service.ServiceFactory;

public class ImportEntrySheetHandler extends SheetHandler {

  private static final Log log = LogFactory.getLog(ImportEntrySheetHandler.class);

  private final ImportEntryContext ctx;

  private final MainEntityType mainEntityType;

  private final LinkedBlockingQueue<ImportEntryData> dataQueue;

  private final Map<String, ImportLogger> importLoggerMap;

  /**
   * Field-name row from row 2, read when row 3 builds the mapping.
   */
  private Map<Integer, String> nameRow;

  /**
   * First sheet row of the group being accumulated; it is reset to 4, the first data row, at each
   * header.
   */
  private int startRowNum = 4;

  private final int nameColRight = 0;

  private final int nameColFalse = 1;

  /**
   * One accumulator per entry name, shared by sheets bound to the same entry.
   */
  private final Map<String, JSONObject> dataMap = new HashMap<>();

  private String entryName;

  private ImportEntryEntityMapping importEntryEntityMapping;

  /**
   * Last non-empty data row, given to the mapping to decide whether the next row continues it.
   */
  private ParsedRow currentRow;

  private ImportLogger importLogger;

  private final Map<String, Object> option;

  // 错误信息限制个数：5000
  private int ERR_ROW_COUNT = 5000;

  private final HeartBeat heartbeat;

  @Override
  public Map<String, Object> getOption() {
    return this.option;
  }

  public ImportEntrySheetHandler(ImportEntryContext ctx, MainEntityType mainEntityType,
      Map<String, Object> option, HeartBeat heartbeat) {
    this.ctx = ctx;
    this.mainEntityType = mainEntityType;
    this.dataQueue = ctx.getDataQueue();
    this.importLoggerMap = ctx.getImportLoggerMap();
    this.option = option;
    this.heartbeat = heartbeat;
    SystemParamService systemParamService =
        (SystemParamService) ServiceFactory.getService(SystemParamService.class);
    Object importMaxErrCount =
        systemParamService.loadPublicParameterFromCache("import_max_errcount");
    // The parameter overrides the 5000 limit only when it is numeric and positive, so "200" gives
    // 200 while "0" or text keeps 5000.
    if (importMaxErrCount != null && StringUtils.isNumeric(importMaxErrCount.toString())
        && Integer.parseInt(importMaxErrCount.toString()) > 0) {
      this.ERR_ROW_COUNT = Integer.parseInt(importMaxErrCount.toString());
    }
  }

  @Override
  public void handleRow(ParsedRow row) {
    if (heartbeat != null) {
      heartbeat.refresh();
    }
    int currRowNum = row.getRowNum();
    if (this.entryName != null && this.importLogger != null) {
      this.importLogger.setRowIndex(currRowNum);
    }
    if (currRowNum == 0) {

      if (row.isEmpty()) {
        return;
      }
      if (StringUtils.isNotBlank(row.get(nameColRight))) {
        // Takes the part after the " # " separator, so "Rows # entryentity" gives "entryentity".
        this.entryName = row.get(nameColRight).split(" # ")[1];
      } else {
        this.entryName = row.get(nameColFalse).split(" # ")[1];
      }
      // Loggers are shared per entry name, so the error limit is set only when a logger is first
      // created.
      this.importLogger = importLoggerMap.computeIfAbsent(this.entryName, newImportLogger -> {
        ImportLogger importLoggerTmp = new ImportLogger();
        importLoggerTmp.setLimitForErrorMessage(ERR_ROW_COUNT);
        return importLoggerTmp;
      });
      this.ctx.addEntryNameBindSheetName(this.entryName, row.getSheetName());
      importLogger.setLastRowIndex(getRowCount());
      this.startRowNum = 4;
      this.ctx.feedbackProgress(this.entryName, -1, false);
    }
    // 字段名称行
    if (currRowNum == 2) {
      this.nameRow = row.getData();
    }

    if (currRowNum >= 3) {
      this.buildEntrys(row);
    }
  }

  private void buildEntrys(ParsedRow row) {
    int currRowNum = row.getRowNum();
    // 获取单据体属性
    if (currRowNum == 3) {
      EntryType entryType =
          (EntryType) ((EntryProp) mainEntityType.getProperties().get(this.entryName))
              .getItemType();
      String name = ResManager
          .loadKDString("未命名单据体", "ImportEntrySheetHandler_0", "bos-import", new Object[0]);
      if (null != entryType.getDisplayName()
          && StringUtils.isNotBlank(entryType.getDisplayName().getLocaleValue())) {
        name = entryType.getDisplayName().getLocaleValue();
      }
      // 实体名称绑定实体标题
      this.ctx.addEntryNameBindName(this.entryName, name);
      // 获取数据行列与属性的对应关系
      Map<String, ImportEntryEntityMapping.ColInfo> names =
          ImportEntryEntityMapping.getEntityPropertyNames(nameRow, row.getData());
      // 创建映射关系
      this.importEntryEntityMapping =
          ImportEntryEntityMapping.createMapping(entryType, names, option);
      // putIfAbsent reuses the object already created for this entry when several sheets map to it.
      this.dataMap.putIfAbsent(this.entryName, new JSONObject());
      // 数据行起始
    } else if (currRowNum > 3) {
      if (this.importEntryEntityMapping == null) {
        return;
      }
      try {
        // A non-empty row below row 4 that starts a new entry row closes the group: if rows 4 to 6
        // belong together and row 7 is new, rows 4 to 6 are queued and startRowNum becomes 7.
        if (currRowNum > 4 && !row.isEmpty()
            && !this.importEntryEntityMapping.isSameEntryRow(currentRow, row.getData(),
                row.getRowNum())) {
          // clone一个副本，防止被下一个行数据所覆盖
          JSONObject jsonObject = this.dataMap.get(this.entryName).clone();
          // The offer waits up to 100 seconds for space; if the queue stays full, the import
          // fails.
          if (!this.dataQueue
              .offer(new ImportEntryData(this.startRowNum, currRowNum - 1, jsonObject,
                  this.entryName, this.importEntryEntityMapping), 100, TimeUnit.SECONDS)) {
            throw new KDBizException(
                ResManager.loadKDString("导入数据的缓存池异常。", "BatchImportSheetHandler_1", "bos-import",
                    new Object[0]));
          }
          this.dataMap.get(this.entryName).clear();
          // 下次起始的行数改变
          this.startRowNum = currRowNum;
        }
        if (!row.isEmpty()) {
          // push数据到dataMap
          this.importEntryEntityMapping.push(this.currentRow, row.getData(),
              this.dataMap.get(this.entryName), row.getRowNum(), importLogger);
        }

      } catch (InterruptedException e) {
        log.error(e);
        // Restores the interrupt flag; this row is not pushed.
        Thread.currentThread().interrupt();
      } catch (Exception e) {
        log.error(e);
        // Business exception messages pass through; any other failure is reported with a generic
        // parse-thread message.
        throw new KDBizException(e instanceof KDBizException ? e.getMessage()
            : ResManager.loadKDString("解析线程异常。", "BatchImportSheetHandler_2", "bos-import", new Object[0]));
      } finally {
        // Empty rows never replace the previous row used for continuation.
        if (!row.isEmpty()) {
          currentRow = row;
        }
      }
    }
  }

  @Override
  public void endDocument() {
    this.setInterrupt(false);
    // Queues the last group, ending at the last non-empty row; this offer does not wait for space.
    if (currentRow != null) {
      int currRowNum = currentRow.getRowNum();
      if (!this.dataMap.get(this.entryName).isEmpty()) {
        JSONObject jsonObject = this.dataMap.get(this.entryName).clone();
        dataQueue.offer(new ImportEntryData(this.startRowNum, currRowNum, jsonObject, this.entryName,
            this.importEntryEntityMapping));
        this.dataMap.get(this.entryName).clear();
      }
    }
    // Clearing the name stops row indexes from reaching the logger until the next sheet's header
    // row.
    this.entryName = null;
  }

}
