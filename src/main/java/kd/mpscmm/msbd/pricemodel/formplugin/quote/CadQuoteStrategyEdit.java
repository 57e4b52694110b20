/*
 * Bill form plugin for a quote strategy. It limits the quote bill lookup to four fixed entity ids.
 * After data is bound, it turns each entry row's stored price-source condition JSON into readable
 * text in that row's description field. registerListener hooks the plugin to the quotebill lookup
 * so beforeF7Select can add the id filter. afterBindData parses each row's condition and passes it
 * to tranFormula together with the row's price source entity.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class CadQuoteStrategyEdit extends AbstractBillPlugIn implements BeforeF7SelectListener{
	/**
	 * Key of the quote bill basedata field, used both to find the control and to match the
	 * property in beforeF7Select.
	 */
	private static final String QUOTEBILL = "quotebill";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		//定价单据
		BasedataEdit quoteEntity = (BasedataEdit)getControl(QUOTEBILL);
		// Without this registration beforeF7Select would not be called for the quote bill lookup.
		quoteEntity.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		if(QUOTEBILL.equals(name)) {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			List<String> ids = new ArrayList<>(16);//构建单据过滤
			ids.add("cad_purprices");
			ids.add("cad_outsourceprice");
			ids.add("cad_resourcerate");
			ids.add("cad_resourceout");
			// The id filter is appended to the list's existing filters rather than replacing them.
			QFilter metaEntity = new QFilter("id", "in", ids);
			showParameter.getListFilterParameter().getQFilters().add(metaEntity);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		DynamicObjectCollection entryEntity = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
		if (entryEntity != null && entryEntity.size() > 0) {
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject obj = (DynamicObject) entryEntity.get(i);
				String conditionJson = obj.getString("pricesourceprecon_tag");
				if (StringUtils.isNotBlank(conditionJson)) {
					CRCondition filterCondition = (CRCondition) SerializationUtils.fromJsonString(conditionJson,
							CRCondition.class);
					// The condition is read against the entity that the row's quote scheme names
					// as its price source.
					String conditionEntityName = obj.getString("quotescheme.pricesourceentity.id");
					String exprTran = tranFormula(filterCondition, conditionEntityName);
					// 超过500长度时截取显示
					exprTran = exprTran.length() > 500 ? exprTran.substring(0, 500) + "..." : exprTran;
					// Row index i keeps each description on the same row its condition came from.
					this.getModel().setValue("pricesourceprecondesc", exprTran, i);
				}
			}
			// setValue marks the model as changed, so the flag is cleared to keep a just-opened
			// bill unmodified; this runs only when the entry has rows.
			this.getModel().setDataChanged(false);
		}
	}

	/**
	 * Casts the formula to CRCondition, so callers must pass one. FilterBuilder builds scripts
	 * against the entity type, and only the second script is kept. The separator is the localized
	 * pattern with a space in each slot, but descs holds at most one item, so the result is that
	 * script alone. It returns "" when there are no filter rows.
	 */
	protected String tranFormula(CRFormula formulaObj, String entityNumber) {
		MainEntityType mainType = null;
		mainType = MetadataServiceHelper.getDataEntityType(entityNumber);
		FilterCondition filterCondition = ((CRCondition) formulaObj).getFilterCondition();
		if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
			FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
			String[] scripts = filterBuilder.buildFilterScript();
			List<String> descs = new ArrayList<>();
			if (StringUtils.isNotEmpty(scripts[1])) {
				descs.add(scripts[1]);
			}
			String tranExpr = String.join(String.format(ResManager.loadKDString("%1$s且%2$s", "CadQuoteStrategyEdit_0",
					"mpscmm-msbd-pricemodel", new Object[0]), " ", " "), descs);
			return tranExpr;
		}
		return "";
	}

}
