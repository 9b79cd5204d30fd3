// Stand-in for the host platform's class kd.bos.service.ServiceFactory.
package kd.bos.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.devportal.api.BizAppService;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.Operations;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mservice.svc.expt.IExportService;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * The platform services by interface. Permissions grant, parameters come from the JVM system
 * properties, data comes from the in-memory store.
 */
public class ServiceFactory {
	private static final Log log = LogFactory.getLog(ServiceFactory.class);
	private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

	static {
		SERVICES.put(SystemParamService.class, (SystemParamService) SystemParamServiceHelper::getParameter);
		SERVICES.put(ICodeRuleService.class, (ICodeRuleService) (entityNumber, dataEntity, orgId) -> CodeRuleServiceHelper
				.getNumber(CodeRuleServiceHelper.getCodeRule(entityNumber, dataEntity, orgId), dataEntity));
		SERVICES.put(ILogService.class, (ILogService) ServiceFactory::addLog);
		SERVICES.put(IInteService.class, (IInteService) ServiceFactory::getEnabledLangs);
		SERVICES.put(BizAppService.class, (BizAppService) ServiceFactory::getAppId);
		SERVICES.put(IExportService.class, (IExportService) entityNum -> false);
		SERVICES.put(IAssistantDataService.class, (IAssistantDataService) (asstTypeId, orgId) -> null);
		SERVICES.put(MetadataService.class, (MetadataService) ServiceFactory::loadEntityOperationMeta);
		SERVICES.put(IAttachmentService.class, new AttachmentService());
		SERVICES.put(PermissionService.class, new Permissions());
		SERVICES.put(IBaseDataService.class, new BaseDataService());
	}

	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> type) {
		T service = (T) SERVICES.get(type);
		if (service == null) {
			throw new IllegalArgumentException("No service " + type.getName());
		}
		return service;
	}

	private static String getAppId(String formNum) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(formNum);
		return type == null ? null : type.getAppId();
	}

	/** The registered save operation as {"key": opKey}; other operations are not kept. */
	private static String loadEntityOperationMeta(String entityNum, String opKey) {
		Operations ops = EntityMetadataCache.getDataEntityOperations(entityNum);
		if (!"save".equals(opKey) || ops == null || ops.getSave() == null || ops.getSave().isEmpty()) {
			return null;
		}
		return new JSONObject().fluentPut("key", ops.getSave()).toJSONString();
	}

	private static void addLog(AppLogInfo info) {
		log.info("app log: " + info.getBizAppID() + " " + info.getBizObjID() + " " + info.getOpName() + ": "
				+ info.getOpDescription());
	}

	private static List<EnabledLang> getEnabledLangs() {
		// A fixed list in this stub; the platform returns the languages enabled in its settings.
		List<EnabledLang> langs = new ArrayList<>();
		langs.add(new EnabledLang("zh_CN", "简体中文"));
		langs.add(new EnabledLang("en_US", "English"));
		langs.add(new EnabledLang("zh_TW", "繁體中文"));
		return langs;
	}

	/** Downloads are not permission-checked here; no attachment settings are kept. */
	private static class AttachmentService implements IAttachmentService {
		@Override
		public boolean checkFilePermission() {
			return false;
		}

		@Override
		public Map<String, Object> getAttSetting() {
			return null;
		}
	}

	/** Grants every permission and restricts no data or field. */
	private static class Permissions implements PermissionService {
		@Override
		public int checkPermission(long userId, String permType, List<Long> orgIds, String appId, String entityNum,
				String permItemId) {
			return 1;
		}

		@Override
		public HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId) {
			return new HasPermDimObjResult();
		}

		@Override
		public boolean hasEnableOldDataRule() {
			return false;
		}

		@Override
		public QFilter getDataPermission(long userId, String appId, String entityNum) {
			return null;
		}

		@Override
		public QFilter getDataRuleForBdProp(long userId, String appId, MainEntityType entityType, String fieldKey,
				String permItemId, List<Long> orgIds, Map<String, Object> params) {
			return null;
		}

		@Override
		public FieldControlRules getFieldControlRules(long userId, String appId, String entityNum) {
			return null;
		}
	}

	/** Base data from the store; every org may use all of it. */
	private static class BaseDataService implements IBaseDataService {
		@Override
		public QFilter getBaseDataFilter(String entityNum, Long orgId) {
			return null;
		}

		@Override
		public DynamicObjectCollection queryBaseData(String entityNum, Long orgId, QFilter filter,
				String selectFields) {
			DynamicObjectCollection result = new DynamicObjectCollection();
			// orgId and selectFields are ignored here, so rows carry all fields; the platform
			// loads only the selected ones.
			result.addAll(BusinessDataReader.loadFromCache(entityNum, new QFilter[] { filter }).values());
			return result;
		}

		@Override
		public DynamicObjectCollection queryBaseDataByDate(String entityNum, Long orgId, QFilter filter,
				String selectFields, Date date) {
			// The date is ignored here; the platform uses it to pick the version.
			return queryBaseData(entityNum, orgId, filter, selectFields);
		}
	}
}
