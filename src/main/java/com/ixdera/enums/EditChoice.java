/*
 * Enumerates the kinds of edit controls, one constant per editable value.
 */
package com.ixdera.enums;

/**
 * 记录编辑控件的类型
 */
public enum EditChoice {
	age,weight,height,degree,salary,area,mateAge,mateHeight,mateDegree,mateSalary
}
