/*
 * Response holder for package information: an int flag, a title and a period string, which
 * toString renders as a JSON object.
 */
package com.draranex.train.bean.http;

import java.util.Objects;

/**
 * get套餐剩余天数返回
 */
public class GetPackageInfoResp {

    public int flag;// 标头
    public String packTitle;
    public String period;// 账期

    public int getFlag() {
        return flag;
    }

    public String getPackTitle() {
        return packTitle;
    }

    public String getPeriod() {
        return period;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setPackTitle(String packTitle) {
        this.packTitle = packTitle;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    @Override
    public String toString() {
        // flag is boxed for Objects.toString and quoted, so a flag of 3 is written as "flag":"3";
        // null strings become empty.
        return "{" +
                "\"flag\":\"" + Objects.toString(flag,"") + "\"" +
                ",\"packTitle\":\"" +  Objects.toString(packTitle,"") + "\"" +
                ",\"period\":\"" +  Objects.toString(period,"") + "\"" +
                '}';
    }
}
