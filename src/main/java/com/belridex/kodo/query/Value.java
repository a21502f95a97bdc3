package com.belridex.kodo.query;

/**
 * Represents indeterminate values in query providing
 * utilities to utilize them.
 *
 */
public interface Value // 接口 // 表示查询中的不确定值(indeterminate values)，并提供使用它们的使用方法(utilities)
{
	/**
	 * adds 'value' to this value.
	 * 给本Value添加另一个Value
	 */
    Value    add        (Value value);

	/**
	 * subtracts 'value' from this value.
	 * 本Value减去另一个Value
	 */
    Value    subtract   (Value value);

	/**
	 * multiplies 'value' with this value.
	 * 本Value乘以另一个Value
	 */
    Value    multiplyBy (Value value);

	/**
	 * divides this value by 'value'.
	 * 本Value除以另一个Value
	 */
    Value    divideBy   (Value value);

 	/**
 	 * computes this value modulo 'value'.
 	 * mod --> modulus --> 模
	 * 返回本Value对另一个Value取模
 	 */
    Value    mod        (Value value);

	/**
	 * casts this value to class specified by 'cls'.
	 * 将本Value强制转换为cls所指定的类
	 */
    Value    castTo     (Class cls);
}
