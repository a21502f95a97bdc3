package com.belridex.kodo.query;

/**
 * Provides resolutions of variables and parameters for query filters.
 *
 */
interface Resolver // 接口 // 为filter中的variable和parameter提供解析服务
{
    public boolean isParameter(String name); // 是否为参数
    public boolean isVariable(String name); // 是否为变量
    public Object       getParameter     (String name); // 获取具有特定名字的参数
    public Class        getParameterClass(String name); // 获取所给参数的类（类型）
    public Class        getVariableClass (String name); // 获取所给变量的类（类型）
    public Class        classForName     (String name); // 通过类名加载相应的类
    public boolean      getSortDirection (int index); // 排序(ordering)可以是升序(ascending)或降序(descending)，根据所给索引在ordering中的位置来判定升降
}
