package com.talteto.bigfarmer.Datas;

/**
 * 列表基本项
 */
public class BaseItem {
}
