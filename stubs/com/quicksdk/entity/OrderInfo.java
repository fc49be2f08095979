// Stand-in for the QuickSDK sign-in and billing service (see QuickSDK.java).
package com.quicksdk.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OrderInfo {
	private final Map<String, Object> fields = new LinkedHashMap<>();

	public void setCpOrderID(String v) { fields.put("cpOrderID", v); }
	public void setGoodsName(String v) { fields.put("goodsName", v); }
	public void setGoodsDesc(String v) { fields.put("goodsDesc", v); }
	public void setCount(int v) { fields.put("count", v); }
	public void setAmount(int v) { fields.put("amount", v); }
	public void setGoodsID(String v) { fields.put("goodsID", v); }
	public void setExtrasParams(String v) { fields.put("extrasParams", v); }

	public String getCpOrderID() {
		return (String) fields.get("cpOrderID");
	}

	@Override
	public String toString() {
		return fields.toString();
	}
}
