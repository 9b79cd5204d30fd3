/*
 * Runs as the parse task of an entry import. It reads the uploaded file from the attachment file
 * service through the import extension's decoder and streams the chosen sheets to an
 * ImportEntrySheetHandler, which shares the context and heartbeat. Whatever happens, it ends by
 * marking the context completed.
 */
package kd.bos.form.plugin.importentry.resolving;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.importentry.strategy.ImportEntryThread;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.impt.ExcelReaderForEntry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.attachment.extend.importdata.FileImportExtensionFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 单据体引入的解析任务：逐个 sheet 读取引入文件，把分录行放入上下文的队列，读完置完成标志
 */
public class ImportEntryResolve extends ImportEntryThread {

	private static final Log log = LogFactory.getLog(ImportEntryResolve.class);

	private final ImportEntryContext ctx;
	private final HeartBeat heartbeat;

	public ImportEntryResolve(ImportEntryContext ctx, HeartBeat heartbeat) {
		super(ImportEntryContext.RESOLVE);
		this.ctx = ctx;
		this.heartbeat = heartbeat;
	}

	@Override
	public Object call() {
		if (ctx.getRequestContext() != null) {
			// The request context is copied onto this worker thread so that lookups made here see
			// the caller's context.
			RequestContext.copyAndSet(ctx.getRequestContext());
		}
		String url = ctx.getFileUrl();
		FileService service = FileServiceFactory.getAttachmentFileService();
		try (InputStream in = FileImportExtensionFactory.getFileImportExtension().decode(url,
				service.getInputStream(url))) {
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(ctx.getBillFormId());
			List<String> sheetNames = ctx.getValidSheetNames() == null ? new ArrayList<>(0) : ctx.getValidSheetNames();
			new ExcelReaderForEntry().read(sheetNames, in,
					new ImportEntrySheetHandler(ctx, mainEntityType, ctx.getOption(), heartbeat));
		} catch (Throwable e) {
			log.error(e);
			// Errors are logged against row 0, not a data row. With stack traces enabled the whole
			// throwable is logged; otherwise a business exception's own message or a generic
			// localized parse-failure text is logged.
			if (SystemParamServiceHelper.isShowStackTrace()) {
				ctx.getImportLogger().log(0, e);
			} else {
				ctx.getImportLogger().log(0, e instanceof KDBizException ? e.getMessage()
						: ResManager.loadKDString("解析异常，请查看日志分析。", "ImportEntryResolve_0", "bos-import"));
			}
		} finally {
			// 消费线程见到完成标志且队列为空后结束
			ctx.setCompleted(true);
		}
		return null;
	}
}
