/*
 * Collects the target bills produced by one split; addTargetObject appends to a list that starts
 * empty and is recreated if it is found null.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.pojo;

import java.util.ArrayList;
import java.util.List;

public class SplitResultObject {

	// 1.返回值是一个集合，里面可以包含多个目标单据
	private List<TileDynamicObject> targetObjectList = new ArrayList<TileDynamicObject>(2);

	public List<TileDynamicObject> getTargetObjectList() {
		return targetObjectList;
	}

	public void addTargetObject(TileDynamicObject targetObject) {

		if (this.targetObjectList == null) {
			this.targetObjectList = new ArrayList<TileDynamicObject>();
		}
		this.targetObjectList.add(targetObject);
	}

}
