package com.draranex.train.bean.http;

/**
 * 重置密码响应
 */
public class ForgetPasswordResp {
}
