// Stand-in for the Aliyun player SDK's InfoCode: the info kinds the app reads.
package com.aliyun.player.bean;

/**
 * Only two kinds, where the SDK enum has many more, such as BufferedPosition and AutoPlayStart.
 */
public enum InfoCode {
    CurrentPosition, LoopingStart
}
