/*
 * Plain holder for the phone-check response. Its public fields can be filled directly or through
 * setters, and they carry the check result code, user and company ids, login method and result,
 * phone, business id and a secret id and key pair. toString gives a readable summary rather than
 * JSON.
 */
package com.draranex.train.bean.http;

/**
 * 手机号验证返回
 */
public class CheckPhoneResp {
    /**
     * checkResult is a primitive int, so it reads 0 whenever the response leaves it unset.
     */
    public int checkResult;
    public String userId;
    public String companyId;
    public String tmsi;
    public String loginMethod;
    public String phone;
    public String businessId;
    public String secretId;
    public String secretKey;
    /**
     * loginResult is a boxed Boolean, so it stays null when absent; unboxing it straight into a
     * boolean would then throw a NullPointerException.
     */
    public Boolean loginResult;

    public String getBusinessId() {
        return businessId;
    }

    public int getCheckResult() {
        return checkResult;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getLoginMethod() {
        return loginMethod;
    }

    public Boolean getLoginResult() {
        return loginResult;
    }

    public String getPhone() {
        return phone;
    }

    public String getSecretId() {
        return secretId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getTmsi() {
        return tmsi;
    }

    public String getUserId() {
        return userId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public void setCheckResult(int checkResult) {
        this.checkResult = checkResult;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setLoginMethod(String loginMethod) {
        this.loginMethod = loginMethod;
    }

    public void setLoginResult(Boolean loginResult) {
        this.loginResult = loginResult;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setSecretId(String secretId) {
        this.secretId = secretId;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setTmsi(String tmsi) {
        this.tmsi = tmsi;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "{" +
                "checkResult:" + checkResult +
                ", userId:'" + userId + '\'' +
                ", companyId:'" + companyId + '\'' +
                ", tmsi:'" + tmsi + '\'' +
                ", loginMethod:'" + loginMethod + '\'' +
                ", phone:'" + phone + '\'' +
                ", businessId:'" + businessId + '\'' +
                ", secretId:'" + secretId + '\'' +
                ", secretKey:'" + secretKey + '\'' +
                '}';
    }
}
