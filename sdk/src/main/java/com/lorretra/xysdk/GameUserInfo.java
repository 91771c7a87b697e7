package com.lorretra.xysdk;

/**
 * 游戏内用户信息，初始化时新建
 */
public class GameUserInfo {
}
