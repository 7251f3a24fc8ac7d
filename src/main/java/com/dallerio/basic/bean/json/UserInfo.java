/*
 * Read-only pair of binding fields with no setters, so only reflective binding like
 * JsonUtils.fromJson can fill it.
 */
package com.dallerio.basic.bean.json;

/**
 * 用户的绑定信息（queryUserinfo 的 info）
 */
public class UserInfo {

	private String bindingPid;
	private String securityUserBaseinfoId;

	public String getBindingPid() {
		return bindingPid;
	}

	public String getSecurityUserBaseinfoId() {
		return securityUserBaseinfoId;
	}
}
