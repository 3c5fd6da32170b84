package com.example.welcomedemo.domain;

/**
 * 首页分类 (home_category), 暂无界面读取其字段
 */
public class FunctionSytle {
}
