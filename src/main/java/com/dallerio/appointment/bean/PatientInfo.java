/*
 * Carries one patient record as four read-only strings; with no setters or constructor, only
 * reflective JSON binding such as JsonUtils.fromJson can fill them.
 */
package com.dallerio.appointment.bean;

/**
 * 就诊人信息（getPatientInfos 的 data）
 */
public class PatientInfo {

	private String name;
	private String idNo;
	private String patientId;
	private String securityId;

	public String getName() {
		return name;
	}

	public String getIdNo() {
		return idNo;
	}

	public String getPatientId() {
		return patientId;
	}

	public String getSecurityId() {
		return securityId;
	}
}
