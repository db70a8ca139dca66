/*
 * Holds one nullable, mutable URL string, with value-based equality and copy().
 */
package com.draranex.train.bean.http

data class GetUrlResp(var url: String?)
