package com.lanvabex.demo.act;

/**
 * 主题界面
 */
public class ZhutiAct2 extends CustomUIActivity {
}
